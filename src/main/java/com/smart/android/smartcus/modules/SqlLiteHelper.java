/*
 * Keeps a local SQLite copy of color cards, card types and reading history, and fills the color
 * table from the remote API one page at a time. One shared instance, obtained through getInstance,
 * owns the database. Each method opens it, runs a single statement or query, and maps the rows to
 * ColorCard objects or JSON objects. Color lookups either take a caller-built SQL condition or
 * search a hue window that wraps around at 0 and 360 degrees. Syncing keeps its progress in static
 * fields, so each run must start through updateDatabase, and a second run should not start while
 * another is still paging. Each write method closes the database after its statement, while the
 * read methods leave it open.
 */
package com.smart.android.smartcus.modules;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.IMapCallBack;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.LCHab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqlLiteHelper extends SQLiteOpenHelper {
    /**
     * File name handed to SQLiteOpenHelper by getInstance; the framework creates the file in the
     * app's database directory.
     */
    private static String name = "sample.db"; //数据库名称
    /**
     * Schema version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
     * devices that already have the file.
     */
    private static int version = 1; //数据库版本
    /**
     * Next page to request during a sync. It starts at 1, is reset by updateDatabase and is
     * advanced after each page is stored.
     */
    private static int pageIndex = 1;
    /**
     * Number of rows requested per page, also used by the stop check in syncColorCard.
     */
    private static int pageSize = 500;
    /**
     * Total row count reported by the server on the latest page; the stop check in syncColorCard
     * compares against it.
     */
    private static int TotalRecord = 0;
    /**
     * Shared helper created on first use; every caller works through this one object.
     */
    private static SqlLiteHelper instance;

    /**
     * Returns the single helper and creates it on the first call. The context is only used at that
     * point, so later calls with another context still get the first instance. The inner null
     * check stops two threads that both passed the outer check from building two helpers.
     */
    public static SqlLiteHelper getInstance(Context context) {
        // 只允许一个实例
        if (instance == null) {
            synchronized (SqlLiteHelper.class) {
                if (instance == null) {
                    instance = new SqlLiteHelper(context, name, null);
                }
            }
        }
        return instance;
    }

    /**
     * Private, so instances come only from getInstance; the schema version always comes from the
     * static field.
     */
    private SqlLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, version);
    }

    /**
     * Same as the three-argument constructor but also passes a DatabaseErrorHandler to the
     * framework; getInstance does not go through it.
     */
    private SqlLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * Runs once, when the database file is first created, and builds all three tables. colors is
     * keyed by ID and cardtypes by number, which lets insertData and updateCardType use REPLACE to
     * overwrite rows. history.ID is an INTEGER PRIMARY KEY, so SQLite assigns it when addHistory
     * leaves it out.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sqlTableColor = "create table colors(ID integer primary key , Number varchar(20),Name varchar(50),KeyWord varchar(100),Remark varchar(100)," +
                "CardTypeNum varchar(20),CardTypeName varchar(20),StopFlag integer,Hue float,H float,C float,L float,A float,B float," +
                "Lrv integer,HexString varchar(10),Orderby integer,HueIndex integer, CanTrial integer, Source varchar(10), BrandName varchar(50))";
        sqLiteDatabase.execSQL(sqlTableColor);
        String sqlTableCardType = "create table cardtypes(number varchar(20) primary key , logo varchar(50),name varchar(200)," +
                "brandNum varchar(20),brandName varchar(50),brandLogo varchar(50),count integer,orderby integer,version integer)";
        sqLiteDatabase.execSQL(sqlTableCardType);
        String sqlTableHistory = "create table history(ID integer primary key , Name varchar(20),L float,A float,B float," +
                "Lrv integer,OrgNum varchar(10),CusNum varchar(20),ClientNum varchar(20)," +
                "Source varchar(50),CreateTime integer,CreateIp varchar(20),MobileType varchar(10),MobileVersionName varchar(50)," +
                "MobileModel varchar(50),MobileManufacturer varchar(50),AppVersion varchar(10),Latitude float,Longitude float,SerialNo varchar(20))";
        sqLiteDatabase.execSQL(sqlTableHistory);
    }

    /**
     * Empty body, so a version bump leaves existing tables unchanged; any schema change has to be
     * written here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    /**
     * 获取HueIndex
     * @param strWhere
     * @return
     */
    public List<Integer> getHueIndex(String strWhere) {
        List<Integer> result = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // strWhere is spliced in verbatim after where, so it must be a complete, non-empty SQL
        // condition. Returns each matching HueIndex once, in ascending order, and an empty list
        // when nothing matches.
        String strSelect = String.format("Select distinct HueIndex from colors where %s order by HueIndex", strWhere);
        Cursor cursor = sqLiteDatabase.rawQuery(strSelect, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                result.add(cursor.getInt(0));
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 插入色卡数据
     * @param colorCard 色卡对象
     */
    public void insertData(ColorCard colorCard) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // REPLACE removes any row with the same ID and inserts this one, so syncing a card again
        // overwrites it instead of failing on the primary key. The 21 values must stay in the same
        // order as the column list.
        String sql = "REPLACE into colors(ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        sqLiteDatabase.execSQL(sql, new Object[]{colorCard.getID(),
                colorCard.getNumber(), colorCard.getName(), colorCard.getKeyWord(), colorCard.getRemark(),
                colorCard.getCardTypeNum(), colorCard.getCardTypeName(), colorCard.getStopFlag(),
                colorCard.getHue(), colorCard.getH(), colorCard.getC(), colorCard.getL(),
                colorCard.getA(), colorCard.getB(), colorCard.getLrv(),
                colorCard.getHexString(),
                colorCard.getOrderby(), colorCard.getHueIndex(), colorCard.getCanTrial(), colorCard.getSource(), colorCard.getBrandName()});
        // The database is closed after every single insert; syncColorCard calls this method once
        // per received row.
        sqLiteDatabase.close();
    }

    /**
     * 查询色卡
     * @param strWhere 查询条件
     * @param hue 匹配色相
     * @return List<ColorCard> 色卡的List集合
     */
    public List<ColorCard> queryData(String strWhere, double hue) {
        List<ColorCard> result = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // strWhere must be non-empty here, because every branch appends it directly after where
        // and follows it with AND.
        StringBuilder strSelectBuilder = new StringBuilder();
        // The tolerance is cut to whole degrees, so 12.7 becomes 12. The window is hue ±
        // tolerance. When that range crosses 0 or 360, the query is split into two selects joined
        // by UNION, and each select computes its own circular distance as the tolerance column.
        int hueTolerance = (int) Math.floor(StaticVariable.getHueTolerance());
        // The window drops below 0. Example with hue 5 and tolerance 10: the first part takes H
        // from 0 to 15, scored |H-5|. The second takes H ≥ 355, scored 5+360-H, so H=358 scores 7
        // and ranks after H=8 (3) but ahead of H=13 (8).
        if (hue < hueTolerance ) {
            strSelectBuilder.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                    " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, " +
                    String.format("ABS(H-%s) AS tolerance", hue)
                    + " from colors where " + strWhere);
            strSelectBuilder.append(String.format(" AND (H<=%s+%s) AND (H>=0)", hue, hueTolerance));
            strSelectBuilder.append(" UNION ");
            strSelectBuilder.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                    " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, " +
                    String.format("ABS(%s+360-H) AS tolerance", hue)
                    + " from colors where " + strWhere);
            strSelectBuilder.append(String.format(" AND (H>=360+%s-%s)", hue, hueTolerance));
            // This ORDER BY applies to the whole UNION: rows with CanTrial set come first, then
            // the smallest hue distance. UNION also drops rows that are identical in every
            // selected column.
            strSelectBuilder.append(" order by CanTrial desc, tolerance");
        } else if (hue + hueTolerance >360) {
            strSelectBuilder.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                    " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, " +
                    String.format("ABS(%s-H) AS tolerance", hue)
                    + " from colors where " + strWhere);
            strSelectBuilder.append(String.format(" AND (H<=360) AND (H>=%s-%s)", hue, hueTolerance));
            strSelectBuilder.append(" UNION ");
            strSelectBuilder.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                    " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, " +
                    String.format("ABS(H-%s+360) AS tolerance", hue)
                    + " from colors where " + strWhere);
            strSelectBuilder.append(String.format(" AND (H<=%s+%s-360)", hue, hueTolerance));
            strSelectBuilder.append(" order by CanTrial desc, tolerance");
        } else {
            // The window fits inside 0..360, so a single select scored |hue-H| is used.
            strSelectBuilder.append("Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                    " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName, " +
                    String.format("ABS(%s-H) AS tolerance", hue)
                    + " from colors where " + strWhere);
            strSelectBuilder.append(String.format(" AND ABS(H>=%s-%s) AND (H<=%s+%s)", hue, hueTolerance, hue, hueTolerance));
            strSelectBuilder.append(" order by CanTrial desc, tolerance");
        }
        // Columns 0–20 are mapped onto ColorCard. The extra tolerance column at index 21 only
        // drives the ordering and is never read.
        Cursor cursor = sqLiteDatabase.rawQuery(strSelectBuilder.toString(), null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ColorCard colorCard = new ColorCard();
                colorCard.setID(cursor.getInt(0));
                colorCard.setNumber(cursor.getString(1));
                colorCard.setName(cursor.getString(2));
                colorCard.setKeyWord(cursor.getString(3));
                colorCard.setRemark(cursor.getString(4));
                colorCard.setCardTypeNum(cursor.getString(5));
                colorCard.setCardTypeName(cursor.getString(6));
                colorCard.setStopFlag(cursor.getInt(7));
                colorCard.setHue(cursor.getDouble(8));
                colorCard.setH(cursor.getDouble(9));
                colorCard.setC(cursor.getDouble(10));
                colorCard.setL(cursor.getDouble(11));
                colorCard.setA(cursor.getDouble(12));
                colorCard.setB(cursor.getDouble(13));
                colorCard.setLrv(cursor.getInt(14));
                colorCard.setHexString(cursor.getString(15));
                colorCard.setOrderby(cursor.getInt(16));
                colorCard.setHueIndex(cursor.getInt(17));
                colorCard.setCanTrial(cursor.getInt(18));
                colorCard.setSource(cursor.getString(19));
                colorCard.setBrandName(cursor.getString(20));
                result.add(colorCard);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 查询色卡
     * @param strWhere 查询where条件
     * @param strOrder 查询order条件
     * @return List<ColorCard> 色卡的List集合
     */
    public List<ColorCard> queryData(String strWhere, String strOrder) {
        List<ColorCard> result = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // strOrder is appended verbatim, so it must carry its own "order by" keyword or be empty.
        // With no condition, the select covers the whole colors table.
        String strSelect = "Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName from colors " + strOrder;
        if (!StringUtils.isEmpty(strWhere)) {
            // The "1=1 and" prefix joins the caller's condition, which is spliced in as raw SQL
            // text.
            strSelect = "Select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                    " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName from colors where 1=1 and " + strWhere + " " + strOrder;
        }
        Cursor cursor = sqLiteDatabase.rawQuery(strSelect, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                ColorCard colorCard = new ColorCard();
                colorCard.setID(cursor.getInt(0));
                colorCard.setNumber(cursor.getString(1));
                colorCard.setName(cursor.getString(2));
                colorCard.setKeyWord(cursor.getString(3));
                colorCard.setRemark(cursor.getString(4));
                colorCard.setCardTypeNum(cursor.getString(5));
                colorCard.setCardTypeName(cursor.getString(6));
                colorCard.setStopFlag(cursor.getInt(7));
                colorCard.setHue(cursor.getDouble(8));
                colorCard.setH(cursor.getDouble(9));
                colorCard.setC(cursor.getDouble(10));
                colorCard.setL(cursor.getDouble(11));
                colorCard.setA(cursor.getDouble(12));
                colorCard.setB(cursor.getDouble(13));
                colorCard.setLrv(cursor.getInt(14));
                colorCard.setHexString(cursor.getString(15));
                colorCard.setOrderby(cursor.getInt(16));
                colorCard.setHueIndex(cursor.getInt(17));
                colorCard.setCanTrial(cursor.getInt(18));
                colorCard.setSource(cursor.getString(19));
                colorCard.setBrandName(cursor.getString(20));
                result.add(colorCard);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 获取总数量
     * @param cardTypeNum 色卡类型编号，传入null或空字符串时为所有
     * @return 总数量
     */
    public int getCounts(String cardTypeNum) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        Cursor cursor;
        if (StringUtils.isEmpty(cardTypeNum)) {
            cursor = sqLiteDatabase.rawQuery("Select count(ID) as count from colors", null);
        } else {
            // The card type is bound as a parameter rather than concatenated into the SQL.
            cursor = sqLiteDatabase.rawQuery("Select count(ID) as count from colors where cardTypeNum =?", new String[]{cardTypeNum});
        }
        int counts = 0;
        // A count query always yields one row, so a type with no colors returns 0; the default of
        // 0 covers a cursor with no row.
        if (cursor.moveToFirst()) {
            counts = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return counts;
    }

    /**
     * 删除色卡数据
     * @param ID 色卡ID
     */
    public void deleteColorCardData(int ID) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // ID is an int, so concatenating it produces a numeric literal; a missing ID deletes
        // nothing and is not an error.
        String sql = "delete from colors where ID=" + ID;
        sqLiteDatabase.execSQL(sql);
        sqLiteDatabase.close();
    }

    /**
     * 删除指定色卡类型的色卡数据
     * @param cardTypeNum 色卡类型编号，传入null或空字符串时不删除
     */
    public void deleteAllColorCardData(String cardTypeNum) {
        // A null or empty type deletes nothing, so callers must pass a real type number to clear
        // anything.
        if (StringUtils.isEmpty(cardTypeNum))
            return;
        String sql = "delete from colors where cardTypeNum =?";
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.execSQL(sql, new Object[]{cardTypeNum});
        sqLiteDatabase.close();
    }

    /**
     * 查询色卡
     * @param ID 色卡ID
     * @return 色卡对象
     */
    public ColorCard getColorCard(int ID) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("select ID, Number, Name, KeyWord, Remark, cardTypeNum, cardTypeName, StopFlag, Hue, H, C, L, A, B," +
                " Lrv, HexString, Orderby, HueIndex, CanTrial, Source, BrandName from colors where ID=" + ID, null);
        // ID is the primary key, so at most one row matches. Returns null when none does, so
        // callers must check the result; the cursor is closed on both exits.
        if (cursor.moveToFirst()) {
            ColorCard colorCard = new ColorCard();
            colorCard.setID(cursor.getInt(0));
            colorCard.setNumber(cursor.getString(1));
            colorCard.setName(cursor.getString(2));
            colorCard.setKeyWord(cursor.getString(3));
            colorCard.setRemark(cursor.getString(4));
            colorCard.setCardTypeNum(cursor.getString(5));
            colorCard.setCardTypeName(cursor.getString(6));
            colorCard.setStopFlag(cursor.getInt(7));
            colorCard.setHue(cursor.getDouble(8));
            colorCard.setH(cursor.getDouble(9));
            colorCard.setC(cursor.getDouble(10));
            colorCard.setL(cursor.getDouble(11));
            colorCard.setA(cursor.getDouble(12));
            colorCard.setB(cursor.getDouble(13));
            colorCard.setLrv(cursor.getInt(14));
            colorCard.setHexString(cursor.getString(15));
            colorCard.setOrderby(cursor.getInt(16));
            colorCard.setHueIndex(cursor.getInt(17));
            colorCard.setCanTrial(cursor.getInt(18));
            colorCard.setSource(cursor.getString(19));
            colorCard.setBrandName(cursor.getString(20));
            cursor.close();
            return colorCard;
        }
        cursor.close();
        return null;
    }

    /**
     * 更新数据库
     * @param callBack 回调Map
     */
    public void updateDatabase(String cardTypeNum, final IMapCallBack callBack) {
        // Resets the shared paging state so the new run starts at page 1. Without this reset, a
        // run that ended at page 4 with 1200 rows would hit the stop check at once (1200 < 1500)
        // and fetch nothing.
        pageIndex = 1;
        TotalRecord = 0;
        // The wrapper forwards only when callBack is non-null. success can fire several times:
        // once per stored page with "pageIndex", then once at the end with "totalRecord".
        syncColorCard(cardTypeNum, new IMapCallBack() {
            @Override
            public void success(Map map) {
                if (callBack != null) {
                    callBack.success(map);
                }
            }

            @Override
            public void failure(String msg) {
                if (callBack != null) {
                    callBack.failure(msg);
                }
            }
        });
    }

    /**
     * 处理色卡信息
     * @param resultCallBack 回调Map
     */
    private void syncColorCard(final String cardTypeNum, final IMapCallBack resultCallBack) {
        // Stop check, run before each request. With a total of 1200 and a page size of 500, pages
        // 1, 2 and 3 are fetched, then at pageIndex 4 the test 1200 < 1500 ends the run with
        // totalRecord 1200. On the first call 0 < 0 is false, so page 1 is always requested. A
        // total of exactly 1000 also fetches page 3, because 1000 < 1000 is false.
        if (TotalRecord < pageSize * (pageIndex - 1)) {
            resultCallBack.success(new HashMap(){{put("totalRecord", TotalRecord);}});
            return;
        }
        // The filter is sent to the server as text; it fixes BrandOrgNum and narrows the rows to
        // the requested card type.
        String strWhere = "BrandOrgNum=#01# and CardTypeNum = #" + cardTypeNum + "#";
        // pageIndex is read when the filter is built, so each request asks for the page that was
        // current at the moment of this call.
        PagerFilter pagerFilter = new PagerFilter(){{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(0);
            setPageSize(pageSize);
            setPageIndex(pageIndex);
        }};
        ApiUtils.ApiCallBack mApiCallBack = new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult res) {
                JSONObject jsonObject = JSONObject.parseObject(res.Data);
                // The total is refreshed from every page, so the next stop check uses the latest
                // count.
                SqlLiteHelper.TotalRecord = jsonObject.getIntValue("total");
                List<JSONObject> colorCards = jsonObject.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (colorCards != null) {
                    // 新数据到达后才删除本地该类型的色卡，请求失败时保留原有数据
                    if (pageIndex == 1) {
                        deleteAllColorCardData(cardTypeNum);
                    }
                    ColorCard colorCard;
                    for (int i = 0; i < colorCards.size(); i++) {
                        colorCard = new ColorCard();
                        colorCard.setID(colorCards.get(i).getIntValue("id"));
                        colorCard.setNumber(colorCards.get(i).getString("number"));
                        colorCard.setName(colorCards.get(i).getString("name"));
                        colorCard.setKeyWord(colorCards.get(i).getString("keyWord"));
                        colorCard.setRemark(colorCards.get(i).getString("remark"));
                        colorCard.setCardTypeNum(colorCards.get(i).getString("cardTypeNum"));
                        colorCard.setCardTypeName(colorCards.get(i).getString("cardTypeName"));
                        // Booleans from the response are stored as 1 or 0, matching the integer
                        // StopFlag and CanTrial columns.
                        colorCard.setStopFlag(colorCards.get(i).getBoolean("stopFlag") ? 1 : 0);
                        colorCard.setHue(colorCards.get(i).getDouble("hue"));
                        // The Lab value is built with the shared illuminant from ColorSpaceHelper.
                        // The LCH value is derived from it through LCHab.fromLAB instead of being
                        // read from the response; the response's hue field goes only to setHue.
                        LAB LAB = new LAB(ColorSpaceHelper.illuminant, colorCards.get(i).getDouble("l"), colorCards.get(i).getDouble("a"), colorCards.get(i).getDouble("b"));
                        colorCard.setLab(LAB);
                        colorCard.setLCH(LCHab.fromLAB(LAB));
                        colorCard.setLrv(colorCards.get(i).getIntValue("lrv"));
                        colorCard.setHexString(colorCards.get(i).getString("hexString"));
                        colorCard.setOrderby(colorCards.get(i).getIntValue("orderby"));
                        colorCard.setHueIndex(colorCards.get(i).getIntValue("hueIndex"));
                        colorCard.setCanTrial(colorCards.get(i).getBoolean("canTrial") ? 1 : 0);
                        colorCard.setSource(colorCards.get(i).getString("source"));
                        colorCard.setBrandName(colorCards.get(i).getString("brandName"));
                        // Each row goes through insertData, so a page is written as one REPLACE
                        // per row, and the database is opened and closed for each row.
                        insertData(colorCard);
                    }
                    // Reports the page just stored before advancing, so the pageIndex in the map
                    // is the page that was written.
                    resultCallBack.success(new HashMap() {{
                        put("pageIndex", pageIndex);
                    }});
                    // The next page is requested from inside this callback, so a sync is a chain
                    // of requests. Each link first re-runs the stop check against the updated
                    // total.
                    pageIndex++;
                    syncColorCard(cardTypeNum, resultCallBack);
                } else {
                    resultCallBack.failure("没有需要更新的色卡！");
                }
            }

            @Override
            public void failure(ApiResult res) {
                // Failure ends the chain. Rows stored by earlier pages of this run stay in the
                // table.
                resultCallBack.failure("查询色卡发生错误！" + res.Errmsg);
            }
        };
        // The page's rows arrive only through mApiCallBack, which stores them and then continues
        // or ends the chain.
        ApiUtils.getInstance().request("App_ColorCard", "ListExtend", pagerFilter, mApiCallBack);
    }

    //region CardTypes操作

    /**
     * 查询色卡列表
     * @return List<JSONObject> 色卡的json集合
     */
    public List<JSONObject> getCardTypeList() {
        List<JSONObject> result = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // Rows are ordered by orderby, but that column is not copied into the JSON.
        String strSelect = "Select number, logo, name, brandNum, brandName, brandLogo, count, version from cardtypes order by orderby";
        Cursor cursor = sqLiteDatabase.rawQuery(strSelect, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                //转换成json方便取值
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("number", cursor.getString(0));
                jsonObject.put("logo", cursor.getString(1));
                jsonObject.put("name", cursor.getString(2));
                jsonObject.put("brandNum", cursor.getString(3));
                jsonObject.put("brandName", cursor.getString(4));
                jsonObject.put("brandLogo", cursor.getString(5));
                jsonObject.put("count", cursor.getInt(6));
                jsonObject.put("version", cursor.getInt(7));
                result.add(jsonObject);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 更新色卡
     * @param jsonObject
     */
    public void updateCardType(JSONObject jsonObject) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // REPLACE keyed by number overwrites an existing card type. fastjson's getIntValue yields
        // 0 for a missing count, orderby or version.
        String sql = "REPLACE into cardtypes(number, logo, name, brandNum, brandName, brandLogo, count, orderby, version) values(?,?,?,?,?,?,?,?,?)";
        sqLiteDatabase.execSQL(sql, new Object[]{
                jsonObject.getString("number"), jsonObject.getString("logo"), jsonObject.getString("name"),
                jsonObject.getString("brandNum"), jsonObject.getString("brandName"), jsonObject.getString("brandLogo"),
                jsonObject.getIntValue("count"), jsonObject.getIntValue("orderby"), jsonObject.getIntValue("version")});
        sqLiteDatabase.close();
    }

    /**
     * 删除色卡
     * @param cardTypeNum 色卡编号
     */
    public void deleteCardType(String cardTypeNum) {
        if (StringUtils.isEmpty(cardTypeNum))
            return;
        // Only the cardtypes row is removed; that type's colors stay until deleteAllColorCardData
        // is called. After the delete, the stored "cardTypeFilterList" preference is also removed
        // through ClassFun.
        String sql = "delete from cardtypes where number =?";
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.execSQL(sql, new Object[]{cardTypeNum});
        sqLiteDatabase.close();

        // 清除本地存储的过滤色卡
        ClassFun.getInstance().deleteSharedPre(MyApp.getInstance().getApplicationContext(), "cardTypeFilterList");
    }

    //endregion

    //region History操作

    /**
     * 查询历史列表
     * @param offset 起始
     * @param limit 长度
     * @return List<JSONObject> 数据的json集合
     */
    public List<JSONObject> getHistoryList(int offset, int limit) {
        List<JSONObject> result = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // SQLite reads LIMIT a,b as "skip a rows, take b". With offset 20 and limit 10, this
        // returns the 21st to 30th rows, counted from the highest ID down. Both values are ints,
        // so concatenating them yields numeric literals.
        String strSelect = "Select ID, Name, L, A, B, Lrv, OrgNum, CusNum, ClientNum, " +
                "Source, CreateTime, CreateIp, MobileType, MobileVersionName, MobileModel, " +
                "MobileManufacturer, AppVersion, Latitude, Longitude, SerialNo from history order by ID desc limit " +
                offset + "," + limit;
        Cursor cursor = sqLiteDatabase.rawQuery(strSelect, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                //转换成json方便取值
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ID", cursor.getInt(0));
                jsonObject.put("Name", cursor.getString(1));
                jsonObject.put("L", cursor.getDouble(2));
                jsonObject.put("A", cursor.getDouble(3));
                jsonObject.put("B", cursor.getDouble(4));
                // Lrv is stored as an integer but read with getString, so the JSON carries it as
                // text; CreateTime is read as a long.
                jsonObject.put("Lrv", cursor.getString(5));
                jsonObject.put("OrgNum", cursor.getString(6));
                jsonObject.put("CusNum", cursor.getString(7));
                jsonObject.put("ClientNum", cursor.getString(8));
                jsonObject.put("Source", cursor.getString(9));
                jsonObject.put("CreateTime", cursor.getLong(10));
                jsonObject.put("CreateIp", cursor.getString(11));
                jsonObject.put("MobileType", cursor.getString(12));
                jsonObject.put("MobileVersionName", cursor.getString(13));
                jsonObject.put("MobileModel", cursor.getString(14));
                jsonObject.put("MobileManufacturer", cursor.getString(15));
                jsonObject.put("AppVersion", cursor.getString(16));
                jsonObject.put("Latitude", cursor.getDouble(17));
                jsonObject.put("Longitude", cursor.getDouble(18));
                jsonObject.put("SerialNo", cursor.getString(19));
                result.add(jsonObject);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * 添加历史
     * @param jsonObject 历史记录
     */
    public void addHistory(JSONObject jsonObject) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // ID is left out so SQLite assigns it. Missing numeric keys become 0 through
        // getDoubleValue, getIntValue and getLongValue.
        String sql = "insert into history(Name, L, A, B, Lrv, OrgNum, CusNum, ClientNum, " +
                "Source, CreateTime, CreateIp, MobileType, MobileVersionName, MobileModel, " +
                "MobileManufacturer, AppVersion, Latitude, Longitude, SerialNo) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        sqLiteDatabase.execSQL(sql, new Object[]{
                jsonObject.getString("Name"),
                jsonObject.getDoubleValue("L"),
                jsonObject.getDoubleValue("A"),
                jsonObject.getDoubleValue("B"),
                jsonObject.getIntValue("Lrv"),
                jsonObject.getString("OrgNum"),
                jsonObject.getString("CusNum"),
                jsonObject.getString("ClientNum"),
                jsonObject.getString("Source"),
                jsonObject.getLongValue("CreateTime"),
                jsonObject.getString("CreateIp"),
                jsonObject.getString("MobileType"),
                jsonObject.getString("MobileVersionName"),
                jsonObject.getString("MobileModel"),
                jsonObject.getString("MobileManufacturer"),
                jsonObject.getString("AppVersion"),
                jsonObject.getDoubleValue("Latitude"),
                jsonObject.getDoubleValue("Longitude"),
                jsonObject.getString("SerialNo")});
        // After the local row is saved, the same JSON is posted to the server with a null
        // callback. The outcome of that upload is not reported and does not touch the local copy.
        sqLiteDatabase.close();

        // 保存到服务器
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_ColorReaderHistory", jsonObject, null);
    }

    /**
     * 删除历史
     * @param ID 历史ID
     */
    public void deleteHistory(int ID) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The int ID is concatenated as a numeric literal; an ID with no row deletes nothing.
        String sql = "delete from history where ID=" + ID;
        sqLiteDatabase.execSQL(sql);
        sqLiteDatabase.close();
    }

    /**
     * 删除所有历史
     */
    public void deleteAllHistory() {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Removes every history row. Because the table has no AUTOINCREMENT, IDs assigned
        // afterwards start again from 1.
        String sql = "delete from history";
        sqLiteDatabase.execSQL(sql);
        sqLiteDatabase.close();
    }

    //endregion
}
