/*
 * Shows the current user's palettes in a paged grid, loaded from the App_PaletteMain service, with
 * pull-to-refresh, load-more and a keyword search. init finds the views, creates the shared list
 * and adapter, then requests page 1. Every reload goes through loadPaletteList, which builds a
 * filter from the shared keyword, clientNum and pageIndex, appends the returned rows to
 * paletteList and advances pageIndex. Refresh, search and leaving search each clear the list and
 * reset pageIndex to 1 first, so pages are never mixed across filters. Tapping a cell opens the
 * palette detail by its number.
 */
package com.smart.android.smartcus.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.dominantcolors.Util;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import scut.carson_ho.searchview.SearchView;

public
// MARK: - 调色板

class PaletteFragment extends BaseFragment {

    // MARK: - 入口参数
    private String clientNum;


    // MARK: - 搜索功能
    private SearchView search_view;
    /**
     * Search text from the search view; when empty or null it adds no name or mobile condition to
     * the query.
     */
    private String keyword;

    // MARK: - 调色板列表
    private TextView textPaletteSum;
    private GridView gridview;
    /**
     * Holds every row loaded so far across pages; the adapter is given this same list.
     */
    private List <Map> paletteList;
    private CommonAdapter<Map> adapter;
    /**
     * Total from the last response, compared with pageIndex and pageSize to decide whether
     * load-more has anything left.
     */
    private int totalRecords = 0;
    private final int pageSize = 50;
    /**
     * Next page to request, starting at 1; it moves forward only when a response returns at least
     * one row.
     */
    private int pageIndex = 1;

    // MARK: - View载入
    private KProgressHUD hud;
    protected void init() {
        setTitle("调色板");
        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);

        // Runs before bindGridView because the adapter is attached to the gridview that initView
        // looks up.
        initView();

        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("请稍候").
                setBackgroundColor(ColorUtils.getColor(R.color.gray3)).setDetailsLabel("正在加载数据...");

        // Created before bindGridView and the first load, which both use it.
        paletteList = new ArrayList<>();
        pageIndex = 1;
        this.bindGridView();
        this.loadPaletteList();
    }

    // MARK: - 获取入口参数
    public void setArgs(String clientNum) {
        this.clientNum = clientNum;
    }
    @Override
    protected void navRightClicked(){
        this.startSearch();
    }

    // MARK: - 绑定视图
    private void initView() {

        textPaletteSum = getView().findViewById(R.id.textPaletteSum);
        gridview = getView().findViewById(R.id.gridview);

        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            paletteList.clear();
            loadPaletteList();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // With 50 per page and a total of 120, after pages 1 and 2 pageIndex is 3 and 100 <
            // 120, so page 3 loads; then pageIndex is 4, 150 >= 120, and no more data is reported.
            if ( this.totalRecords <= (this.pageIndex - 1) * this.pageSize ) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadPaletteList();
                refreshlayout.finishLoadMore(1500);
            }
        });

        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        // The search view is visible here, so startSearch takes its hide-and-reload branch with
        // the new keyword.
        search_view.setOnClickSearch(keyword -> {
            this.keyword = keyword;
            this.startSearch();
        });
        // Leaving search drops the keyword and reloads the unfiltered list from page 1.
        search_view.setOnClickBack(() -> {
            this.setSearchIsVisible(false);
            this.keyword = "";
            pageIndex = 1;
            paletteList.clear();
            this.loadPaletteList();
        });
    }

    /**
     * Toggles search: the first call only shows the search view; a call while it is shown hides it
     * and reloads page 1 with the current keyword.
     */
    protected void startSearch(){
        if (search_view.getVisibility()==View.GONE){
            this.setSearchIsVisible(true);
        } else{
            this.setSearchIsVisible(false);
            paletteList.clear();
            pageIndex = 1;
            this.loadPaletteList();
        }
    }

    private void setSearchIsVisible(boolean status) {
        if (status) {
            search_view.setVisibility(View.VISIBLE);
            gridview.setVisibility(View.GONE);
            textPaletteSum.setVisibility(View.GONE);
            // The main activity's radio group is hidden along with the grid so the search view has
            // the screen while active.
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            gridview.setVisibility(View.VISIBLE);
            textPaletteSum.setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    // MARK: - 载入调色板数据
    private void loadPaletteList() {
        this.hud.show();

        String strWhere = String.format("OrgNum=#%s# and CusNum=#%s# and StopFlag=0 and isDemo=0",
                "01",
                StaticVariable.getUserNum());
        if (!Utility.isObjectNull(this.keyword)) {
            // Values in the filter are wrapped in # marks, so any # in the keyword is removed
            // before it goes inside one.
            String safeKeyword = this.keyword.replace("#", "");
            // The %% gives a trailing %, making a prefix match: keyword "ab#c" adds (Name like
            // #abc%# or ClientMobile like #abc%#).
            strWhere = String.format("%s and (Name like #%s%%# or ClientMobile like #%s%%#)",
                    strWhere, safeKeyword, safeKeyword);
        }
        if (!Utility.isObjectNull(this.clientNum)) {
            strWhere = String.format("%s and ClientNum=#%s#", strWhere, this.clientNum);
        }
        PagerFilter pagerFilter = new PagerFilter();
        pagerFilter.setStrWhere(strWhere);
        pagerFilter.setPageSize(this.pageSize);
        pagerFilter.setPageIndex(this.pageIndex);
        pagerFilter.setSortDirection(1);
        ApiUtils.getInstance().request("App_PaletteMain", "PaletteMainList", pagerFilter,
                new ApiUtils.ApiCallBack() {
                    @Override
                    public void success(ApiResult result) {
                        hud.dismiss();
                        JSONObject jsonObject = JSONObject.parseObject(result.Data);
                        totalRecords = jsonObject.getIntValue("total");
                        List<JSONObject> recordList = jsonObject.getJSONArray("recordList").
                                toJavaList(JSONObject.class);
                        if (recordList != null && recordList.size() > 0) {
                            // Appends the new page after rows already held, so load-more extends
                            // the grid.
                            paletteList.addAll(paletteList.size(), recordList);
                            pageIndex += 1;
                        }
                        textPaletteSum.setText(
                                String.format("共有 %s 个调色板", totalRecords));
                        if (paletteList.size() > 0) {
                            adapter.setData(paletteList);
                        } else {
                            // With no rows at all the adapter is rebuilt over the empty list.
                            bindGridView();
                        }
                    }
                    @Override
                    public void failure(ApiResult result) {
                        hud.dismiss();
                    }
                });
    }
    private void bindGridView() {
        adapter = new CommonAdapter<Map>(context, R.layout.layout_palettelist_item) {
            @Override
            public void convert(ViewHolder holder, Map item, int position) {
                ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                // With no image URL, a 150 by 96 dp placeholder is drawn in its place.
                if (!Utility.isObjectNull(item.get("fileUrl"))) {
                    ClassFun.getInstance().imageFromUrl(imageView,
                            Utility.myConvertToString(item.get("fileUrl")));
                } else {
                    int rgbColor = PaletteFragment.this.context.getColor(R.color.gray_light);
                    String tipStr = "";
                    // A positive L means the row has a Lab colour, which is light-compensated and
                    // converted to fill the placeholder; otherwise it stays gray_light with a
                    // different notice.
                    if (Utility.myConvertDouble(item.get("l")) > 0.0) {
                        tipStr = "没有空间图";
                        LAB labColor = new LAB(ColorSpaceHelper.illuminant,
                                Utility.myConvertDouble(item.get("l")),
                                Utility.myConvertDouble(item.get("a")),
                                Utility.myConvertDouble(item.get("b")));
                        rgbColor = ColorSpaceHelper.getInstance().Lab2Color(
                                ClassFun.getInstance().LightCompensate(labColor, true));
                    } else {
                        tipStr = "没有色卡";
                    }
                    Bitmap bitmap = Bitmap.createBitmap(ConvertUtils.dp2px(150),
                            ConvertUtils.dp2px(96), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(rgbColor);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    // Text colour is chosen against the fill colour so the notice stays readable
                    // on light or dark fills.
                    paint.setColor(Util.getTextColorForBackground(rgbColor));
                    paint.setTextSize(ConvertUtils.sp2px(9));
                    Rect rect = new Rect();
                    paint.getTextBounds(tipStr, 0, tipStr.length(), rect);
                    int width = rect.width();
                    int height = rect.height();
                    // Centres the text: on a 450 by 288 px bitmap with text 90 by 27 px, x is 180
                    // and the baseline y is 157.
                    canvas.drawText(tipStr, (ConvertUtils.dp2px(150) - width) / 2,
                            (ConvertUtils.dp2px(96) + height) / 2, paint);
                    imageView.setImageBitmap(bitmap);
                }
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                holder.setText(R.id.textsum, Utility.myConvertToString(item.get("clientName")));
                holder.setText(R.id.textcreatetime, String.format("%s",
                        TimeUtil.getTimeStr(Utility.myConvertToLong(item.get("createTime")))));
                holder.getView(R.id.textcreatetime).setVisibility(View.VISIBLE);
            }
        };
        adapter.setData(this.paletteList);
        gridview.setAdapter(this.adapter);
        gridview.setOnItemClickListener(((parent, view, position, id) -> {
            view.setSelected(true);
            Map item = (Map)parent.getAdapter().getItem(position);
            // The row's number field identifies the palette to open.
            getMainActivity().openPaletteDetailFragment(Utility.myConvertToString(item.get("number")));
        }));
    }

    // MARK: - 返回工程视图
    protected int layoutId() {
        return R.layout.fragment_palette;
    }


    /**
     * Callbacks for opening a palette's detail and closing a modal fragment.
     */
    public interface ColorPaletteFragmentDelegate {
        void openPaletteDetailFragment(String number);
        void closeModalFragment(Fragment fragment, boolean sync);
    }
}
