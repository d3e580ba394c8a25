/*
 * Shows one saved palette: a header with remark, client and photo, a grid of its colors, and a
 * shareable image. setArgs supplies the palette number before init runs; init then wires the views
 * and loads the palette. Every record that comes back fills paletteList, and the first record also
 * becomes paletteMain, which supplies the palette-level fields. Tapping a color or the client row
 * starts a follow-up query that opens another screen. The share button first asks for storage
 * permission; when granted, it downloads the photo, draws a strip of up to six swatches and a QR
 * code onto it, saves it and opens a share dialog.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.StringUtils;
import com.dominantcolors.Util;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.base.GridViewForScrollView;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ImageHander;
import com.smart.android.smartcus.modules.ImageUtil;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;
import java.util.Map;

public class PaletteDetailFragment extends BaseFragment {

    /**
     * One progress HUD is shown and dismissed by the load, color and share callbacks;
     * viewClientInfo replaces it with a new instance.
     */
    private KProgressHUD hud;
    private TextView textremark;
    private GridViewForScrollView gridview;
    private TextView textclientname;
    private TextView textclientmobile ;

    private String paletteNum;  //调色板编号
    /**
     * Holds every record returned for the palette number, one per color, in ID order; it stays
     * null until the load succeeds.
     */
    private List<JSONObject> paletteList;
    /**
     * Set to the first record of paletteList only when the list is non-empty, so code that reads
     * it first checks paletteList.
     */
    private JSONObject paletteMain;
    private ImageView imageView;


    /**
     * Must be called before the fragment's init, because loadPaletteDetail builds its query from
     * paletteNum.
     */
    public void setArgs( String num) {
        this.paletteNum = num;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_palettedetail;
    }

    /**
     * The HUD must exist before loadPaletteDetail calls show(), and initView must run first so
     * bindGridView finds its views already looked up.
     */
    @Override
    protected void init() {
        setTitle("调色板详情");
        enableLeftButton("返回", 0);
        enableRightButton( "分享",0);

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        initView();
        loadPaletteDetail();
    }

    private void initView() {
        imageView  = getView().findViewById(R.id.imageView);
        textremark = getView().findViewById(R.id.textremark);
        textclientname = getView().findViewById(R.id.textclientname);
        textclientmobile = getView().findViewById(R.id.textclientmobile);
        gridview = getView().findViewById(R.id.gridview);

        // NoDoubleClickListener filters repeated taps; the client number comes from the first
        // palette record, just as the other header fields do.
        getView().findViewById(R.id.lineclient).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // palette data may not be loaded yet
                if (paletteList == null || paletteList.size() == 0) {
                    return;
                }
                viewClientInfo(  Utility.myConvertToString(paletteList.get(0).get("clientNum")));
            }
        });
    }

    /**
     * Asks App_PaletteMain for one page of up to 500 non-stopped records matching the number,
     * sorted by ID. For example, paletteNum "P001" gives the filter "Number=#P001# and
     * StopFlag=0".
     */
    private void loadPaletteDetail() {
        hud.show();
        String strWhere = "Number=#" + paletteNum + "# and StopFlag=0";
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("ID");
            setSortDirection(1);
            setPageSize(500);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("App_PaletteMain", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject dataModel = JSONObject.parseObject(result.Data);
                paletteList = dataModel.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty result or a failed request shows a toast and switches the main activity
                // to tab 4 instead of showing a blank detail.
                if( paletteList!=null && paletteList.size() >0) {
                    paletteMain  = paletteList.get(0);
                    setTitle(  Utility.myConvertToString(paletteMain.get("name")) );
                    bindGridView();
                }else{
                    ToastUtility.showShort("该调色板可能已被删除！");
                    getMainActivity().setSelectedTab(4);
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showLong("查询调色板发生错误！");
                getMainActivity().setSelectedTab(4);
            }
        });
    }

    /**
     * The header fields come from paletteMain. The photo view is shown only when fileUrl has a
     * value, and tapping it opens the full-size image.
     */
    private void bindGridView() {
        textremark.setText( Utility.myConvertToString( paletteMain.get("remark")));

        textclientmobile.setText( Utility.myConvertToString(paletteMain.get("clientMobile")));
        textclientname.setText( Utility.myConvertToString(  paletteMain.get("clientName") ));

        if( Utility.isObjectNull( paletteMain.get("fileUrl")) ){
            imageView.setVisibility(View.GONE);
        }else{
            imageView.setVisibility(View.VISIBLE);
            ClassFun.getInstance().imageFromUrl(imageView,  Utility.myConvertToString( paletteMain.get("fileUrl")) );
            imageView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    ImageUtil.viewBigImage(context,Utility.myConvertToString( paletteMain.get("fileUrl")));
                }
            });
        }

        // When cardId converts to 0, the method returns before an adapter is set, so the grid
        // stays empty while the header is still filled.
        if (Utility.myConvertInt(paletteMain.get("cardId")) == 0) {
            return;
        }
        // Each grid cell shows a swatch, a name, a card-type line, a hex or status label, and an
        // optional remark for one palette record.
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_palettedetail_item) {
            @Override
            public void convert (ViewHolder holder, JSONObject bean, int position) {
                TextView textname = ((TextView) holder.getView(R.id.textname));
                TextView texthex = ((TextView) holder.getView(R.id.texthex));
                TextView textcardtype = ((TextView) holder.getView(R.id.textcardtype));
                TextView textremark = (TextView) holder.getView(R.id.textremark);

                textname.setText(Utility.myConvertToString(bean.get("sampleName")));

                // The record's l, a and b values form a LAB color under the helper's illuminant.
                LAB lab = new LAB(ColorSpaceHelper.illuminant, Utility.myConvertDouble(bean.get("l")),
                        Utility.myConvertDouble(bean.get("a")), Utility.myConvertDouble(bean.get("b")));
                // The swatch is painted from the light-compensated LAB, while strSm is built from
                // the uncompensated LAB, so the hex label and the swatch can differ.
                int mycolor = ColorSpaceHelper.getInstance().Lab2Color(ClassFun.getInstance().LightCompensate(lab, true));
                String strSm = ColorSpaceHelper.getInstance().Lab2String(lab);
                strSm = strSm.toUpperCase();
                // Trial-capable cards show "brand-cardType" and an in-service or stopped label in
                // blue. Other cards show the card type and the hex string, with a "#" added when
                // it is missing: "a1b2c3" becomes "#A1B2C3".
                if (Utility.myConvertBool(bean.get("canTrial"))) {
                    textcardtype.setText(String.format("%s-%s", bean.get("brandName"), bean.get("cardTypeName")));
                    if (!Utility.myConvertBool(bean.get("stopFlag"))) {
                        texthex.setText("可打小样");
                    } else {
                        texthex.setText("已停用");
                    }
                    texthex.setTextColor(context.getColor(R.color.material_blue));

                } else {
                    textcardtype.setText(Utility.myConvertToString(bean.get("cardTypeName")));
                    if (!StringUtils.isEmpty(strSm)) {
                        texthex.setText(strSm.startsWith("#") ? strSm : "#" + strSm);
                        texthex.setTextColor(context.getColor(R.color.colorPrimaryDark));
                    }
                }
                if (!StringUtils.isEmpty(strSm)) {
                    ((LinearLayout) holder.getView(R.id.imagecolor)).setBackgroundColor(mycolor);
                }

                // 色卡备注
                if ( !Utility.isObjectNull( bean.get("subRemark"))) {
                    // The remark text color is picked for contrast against the swatch color.
                    textremark.setVisibility(View.VISIBLE);
                    textremark.setText(Utility.myConvertToString( bean.get("subRemark"))    );
                    textremark.setTextColor(Util.getTextColorForBackground(mycolor));
                }

            }
        };

        // The adapter gets the same list object that paletteList refers to, so the grid order
        // matches the records.
        adapter.setData(paletteList);
        gridview.setAdapter(adapter);
        // The keyboard is hidden, then the tapped record, a JSONObject used as a Map, is passed on
        // so viewColorDetail can look up its sampleName.
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            KeyboardUtils.hideSoftInput(view);
            viewColorDetail((Map) parent.getAdapter().getItem(position) );
        });
    }

    @Override
    protected void navRightClicked () {
        KeyboardUtils.hideSoftInput(getView());
        // share runs only from the permission callback, and only when the permission is granted.
        storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 申请文件读写权限
     */
    private final ActivityResultLauncher<String> storagePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                // The launcher is registered as a field initializer because the Activity Result
                // API requires registration before the fragment is started. A refusal opens a
                // dialog about the storage permission instead of sharing.
                @Override
                public void onActivityResult(Boolean result) {
                    if (result)
                        share();
                    else{
                        ClassFun.getInstance().showPermissionsDialog( context,"读写存储卡", true);
                    }
                }
            });


    /**
     * 分享
     */
    private void share() {
        // The early return keeps paletteMain non-null for everything below.
        if (paletteList == null || paletteList.size() == 0) {
            return;
        }
        String greeting = String.format("您的朋友：%s, 为您分享了一套TA喜欢的调色板", StaticVariable.getUserName());

        // This is the mini-program page path; for example, mainId 12 and cusNum "C9" give
        // "pages/feeling/palette/palette?paletteId=12&cusnum=C9". The same path is also encoded
        // into the QR code in getSharePic.
        String path = "pages/feeling/palette/palette?paletteId=" + Utility.myConvertInt(paletteMain.get("mainId")) + "&cusnum="  + paletteMain.getString("cusNum");
        String qcLink = String.format("https://color.palette-share.example/palette?paletteId=%s&cusnum=%s",
                Utility.myConvertInt(paletteMain.get("mainId")), paletteMain.get("cusNum"));
        // The web page link is built from the client number and the palette number; it is used
        // only in the branch without a photo.
        String url = String.format("%s/%s/%s/Palette/%s/%s.html", "https://vr.palette-share.example", "SmartColor", "01", paletteMain.getString("clientNum") , paletteMain.get("number") );

        String fileUrl =  Utility.myConvertToString(paletteMain.get("fileUrl"));
        // Without a photo, nothing is downloaded and a QR-code share dialog for the web link opens
        // at once.
        if( Utility.isObjectNull(fileUrl ))
        {
            hud.dismiss();
            ShareAsQcCodeFragment.newInstance(url, greeting, greeting, null, "扫描二维码查看调色板，或直接微信分享").show(fragmentManager, "qccode");
            return;
        }

        AsyncImageLoader imageLoader = new AsyncImageLoader(context);
        // The callback dismisses the HUD before anything else, so it is closed on both the success
        // and error paths.
        imageLoader.downloadImage(fileUrl, 0,true,
                (bitmap, tag) -> {
                    hud.dismiss();

                    if (bitmap == null) {
                        ToastUtility.showShort("生成分享图片错误");
                        return;
                    }

                    ///本地生成分享图片
                    Bitmap myBitmap;
                    // paletteList is non-empty here because share returned early otherwise, so
                    // getSharePic builds the image.
                    if (this.paletteList.size() == 0) {
                        myBitmap = ImageUtil.getQcCodePic(context, qcLink, bitmap);
                    } else {
                        myBitmap = getSharePic(path, bitmap);
                    }

                    // If saving fails and the path is null, the method stops without opening the
                    // share dialog.
                    String localPath = ImageUtil.saveImageToLocal(myBitmap, "smartcus_shareImage_palatte");

                    if (localPath == null) {
                        return;
                    }

                    //跳转到分享界面
                    ShareAsMiniProgramFragment.newInstance("http://www.palette-share.example", greeting, greeting, localPath, path, qcLink, "MINI_PROGRAM_ID")
                            .show(fragmentManager, "qccode");
                });
    }

    /**
     * 获得分享图片
     */
    private Bitmap getSharePic(String path, Bitmap image) {
        //底图
        Bitmap bitmap = drawColorImage(ImageHander.ResizeImage(image));

        // The base image is the resized photo with the swatch strip below it; the QR code encodes
        // the mini-program path with the launcher icon as its logo, at size 120.
        Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bitmap qrBitmap = ClassFun.getInstance().createQRCodeWithLogo( path, 120, logo);

        //去掉qrBitmap的白边
        double side = Double.valueOf(qrBitmap.getWidth()) * 0.075;
        // The crop removes 7.5% from each side of the QR bitmap. For a width of 120: side = 9.0,
        // pix = 9, allPixe = 102, so the kept square is 102×102 starting at (9,9), and 9+102+9 =
        // 120.
        int pix = new Double(side).intValue();
        int allPixe = new Double(qrBitmap.getWidth() * 0.85).intValue();

        qrBitmap = ImageHander.ImageCropWithRect(qrBitmap, pix, pix, allPixe, allPixe);

        // The cropped code is placed at the top right of the composed image with offsets 15 and 5.
        Bitmap myBitmap = ImageUtil.createWaterMaskRightTop(context, bitmap, qrBitmap, 15, 5);

        Canvas canvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14);
        // The caption is drawn below the 120-pixel code area near the right edge. For a 720-wide
        // image where dp2px(9) is 27, x = 720 − 120 − 27 = 573.
        canvas.drawText("长按识别二维码", (bitmap.getWidth() - 120 - ConvertUtils.dp2px(9)), 120 + ConvertUtils.dp2px(5), paint);

        return myBitmap;
    }

    /**
     * 绘制分享图片
     */
    private Bitmap drawColorImage( Bitmap bitmap  ){

        //每个色块宽
        int boxwidth = (bitmap.getWidth() - 15 ) / 6 ;
        //色块高度
        int boxheight = 250;

        // Each box is (width − 15)/6 wide, using integer division, on a 250-high white strip. For
        // width 720, boxwidth = 705/6 = 117.
        Bitmap myBitmap =   Bitmap.createBitmap(bitmap.getWidth(), boxheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        canvas.drawColor(Color.WHITE);

        // At most six colors are drawn; additional records are ignored.
        int usenum = Math.min( paletteList.size(), 6 );

        for( int i=0;i< usenum ;i++ )
        {
            // getDoubleValue returns 0 for a missing "l", so records without lightness are
            // skipped, and their slot stays white while the other boxes keep their positions.
            if ( paletteList.get(i).getDoubleValue("l") == 0 ) continue;

            LAB lab = new LAB(ColorSpaceHelper.illuminant,  paletteList.get(i).getDoubleValue("l"),
                    paletteList.get(i).getDoubleValue("a"),paletteList.get(i).getDoubleValue("b") );
            lab = ClassFun.getInstance().LightCompensate(lab, true);
            int color = ColorSpaceHelper.getInstance().Lab2Color(lab);

            int textcolor = Util.getTextColorForBackground(color);

            Paint boxPaint   =new Paint();
            boxPaint.setStyle(Paint.Style.FILL);
            boxPaint.setColor(color);

            // Box i spans x from i*(boxwidth+3)+3 to i*(boxwidth+3)+boxwidth and y from 0 to 247,
            // leaving white gaps between boxes. With boxwidth 117, box 0 covers 3–117 and box 5
            // covers 603–717.
            Rect rect = new Rect( i*( boxwidth + 3) + 3, 0,
                    i*( boxwidth + 3) + boxwidth  , 247 );
            canvas.drawRect(rect,boxPaint);


            //色号
            Paint textPaint   =new Paint();

            textPaint.setAntiAlias(true);
            textPaint.setStrokeWidth(3);
            textPaint.setColor(textcolor);
            textPaint.setTextSize(24);
            // The hex label, at text size 24, is drawn at y 60 and centered on boxwidth by its
            // measured width; its color contrasts with the box.
            String str = ColorSpaceHelper.getInstance().Color2String(color).toUpperCase();

            int textlen = ImageUtil.getTextWidth(textPaint,str);

            canvas.drawText(str, rect.left + (boxwidth -textlen)/2,60, textPaint);

            textPaint.setTextSize(30);
            String remark = paletteList.get(i).getString("subRemark");
            // Without a subRemark the box is labeled by its 1-based position, so the third box
            // reads "#3"; the label is drawn larger, at y 220.
            if ( Utility.isObjectNull(remark)){
                remark = "#"+(i+1);
            }
            int tlen = ImageUtil.getTextWidth(textPaint,remark);
            canvas.drawText(remark, rect.left + (boxwidth -tlen)/2,220, textPaint);

        }

        // The result stacks the photo, a 3-pixel white gap and the strip, so its height is the
        // photo height + 250 + 3.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight() + boxheight + 3,
                Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newBitmap);
        newCanvas.drawColor(Color.WHITE);
        newCanvas.drawBitmap(bitmap, 0f, 0f, null);

        newCanvas.drawBitmap(myBitmap, 0f, bitmap.getHeight()+3, null);

        return newBitmap;

    }

    /**
     * Fetches one App_ColorCard record whose Name equals the tapped sampleName. A stopped card
     * opens the scan-color view, which only shows its information; any other card opens the color
     * detail with its card-type object.
     */
    private void viewColorDetail(Map orderItem ) {
        PagerFilter filter = new PagerFilter() {{
            setStrWhere("Name=#" + orderItem.get("sampleName") + "#");
            setPageSize(1);
            setPageIndex(1);
        }};
        ApiUtils.getInstance().request("App_ColorCard", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Only Errno 0 counts as success; any other code shows the same failure toast as a
                // transport failure.
                if (result.Errno == 0) {
                    hud.dismiss();
                    JSONObject dataModel = JSONObject.parseObject(result.Data);
                    List<ColorCard> list = dataModel.getJSONArray("recordList").toJavaList(ColorCard.class);
                    if (list == null || list.size() == 0) {
                        ToastUtility.showShort("该色卡可能已被删除！");
                        return;
                    }
                    // The object passed to the color detail screen describes the card type, not
                    // the color, and is always marked as published.
                    JSONObject obj = new JSONObject();
                    obj.put("number", list.get(0).getCardTypeNum());
                    obj.put("name", list.get(0).getCardTypeName());
                    obj.put("isPublished", true);

                    if (list.get(0).getStopFlag() == 1) {
                        ToastUtility.showShort("该色卡可能已被停用，只能查看信息！");
                        getMainActivity().openScanColorFragment(list.get(0));
                    } else {
                        getMainActivity().openColorDetail(obj, list.get(0));
                    }
                } else {
                    ToastUtility.showShort("查询色卡失败！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("查询色卡失败！");
            }
        });
    }

    /**
     * Creates and shows a new HUD, then fetches one Gy_Client record by number and opens the
     * client info screen for it. An empty result or a failure shows a toast.
     */
    private void viewClientInfo(String clientNum) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere("Number=#" + clientNum + "#");
        filter.setPageSize(1);
        filter.setPageIndex(1);

        ApiUtils.getInstance().request("Gy_Client", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject dataModel = JSONObject.parseObject(result.Data);
                List<JSONObject>  list = dataModel.getJSONArray("recordList").toJavaList(JSONObject.class);
                if( list!=null && list.size() >0) {
                    getMainActivity().openClientInfoFragment(list.get(0));
                }else{
                    ToastUtility.showShort("查询顾问信息失败");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询顾问信息发生错误");
            }
        });
    }


    /**
     * Contract for a host that can close a modal fragment and open a color detail from a card-type
     * object and a ColorCard.
     */
    public interface ColorPaletteDetailFragmentDelegate {
        void closeModalFragment (Fragment f, boolean animated);

        void openColorDetail(JSONObject obj,ColorCard colorCard);
    }
}
