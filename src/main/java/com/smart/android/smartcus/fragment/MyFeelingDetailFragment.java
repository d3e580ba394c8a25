/*
 * Shows one saved palette record: it fetches the record's color entries from the server, shows the
 * first entry's image and up to six swatches, and shows the RGB and hex values of the selected
 * swatch. setArgs must supply the record before init runs, because loadData and the advisor button
 * both read myFeeling. The share path asks for storage permission, then downloads the first
 * entry's image, stamps text on it and adds a swatch strip. It passes the result with a share URL
 * to ImageUtil.getQcCodePic, saves it and opens a mini program share dialog. The advisor button
 * looks up a client by app_userid and/or unionId and opens the first match.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.dominantcolors.Util;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.RGB;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ImageUtil;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;

public class MyFeelingDetailFragment extends BaseFragment {
    /**
     * Created in loadData and reused by openClientDetail, which only calls show(), so loadData
     * must have run first.
     */
    private KProgressHUD hud;
    private JSONObject myFeeling;
    private ImageView imageView;
    /**
     * Stays null until the palette request succeeds; the share button and createLayout depend on
     * it being filled.
     */
    private List<JSONObject> colorList;
    private LinearLayout mColorHolder;
    private LinearLayout imglayout;
    private LinearLayout linecolor;
    private TextView texttitle;
    private TextView textrgb;
    private TextView texthex;
    private TextView textsemi;
    /**
     * Light-compensated LAB of the selected swatch, set by setColorDetail; null until a swatch has
     * been selected, which the measure button checks.
     */
    private LAB lab;

    @Override
    protected int layoutId() {
        return R.layout.fragment_my_feeling_detail;
    }

    @Override
    protected void init() {
        setTitle("灵感详情");
        enableLeftButton("返回", 0);

        initView();
    }

    /**
     * Must be called before the fragment's init runs; otherwise myFeeling is null when loadData
     * reads its id.
     */
    public void setArgs(JSONObject myFeeling) {
        this.myFeeling = myFeeling;
    }

    private void initView() {
        imageView = getView().findViewById(R.id.imageView);
        mColorHolder = getView().findViewById(R.id.result_color_holder);
        imglayout = getView().findViewById(R.id.imglayout);
        linecolor = getView().findViewById(R.id.linecolor);
        texttitle = getView().findViewById(R.id.texttitle);
        textrgb = getView().findViewById(R.id.textrgb);
        texthex = getView().findViewById(R.id.texthex);
        textsemi = getView().findViewById(R.id.textsemi);

        // Tapping the selected-color bar opens the measure screen with the LAB value that
        // setColorDetail stored.
        linecolor.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if (lab == null) {
                    ToastUtility.showShort("请选择一种颜色！");
                    return;
                }

                ColorCard colorCard = new ColorCard();
                colorCard.setLab(lab);
                colorCard.setSource("灵感配色");
                getMainActivity().openMeasureFragment(colorCard);
            }
        });

        getView().findViewById(R.id.btn_share).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // Sharing needs at least one entry, because sendShare reads colorList.get(0) for
                // the image URL.
                if (colorList == null || colorList.size() == 0) {
                    ToastUtility.showLong("没有可以分享的内容！");
                    return;
                }
                // sendShare is not called here; the launcher's callback runs it only when the
                // permission is granted.
                storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });

        getView().findViewById(R.id.btn_client).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // The button is blocked only when both identifiers are missing; openClientDetail
                // then builds its filter from whichever identifiers are present.
                if (myFeeling.getIntValue("app_userid") == 0 &&
                        Utility.isObjectNull(myFeeling.getString("unionId"))) {
                    ToastUtility.showShort("没有相关顾问信息");
                    return;
                }
                openClientDetail();
            }
        });

        loadData();
    }

    //region share
    private void sendShare() {
        // The download is asynchronous, and every later step runs inside the callback once the
        // bitmap arrives.
        AsyncImageLoader imageLoader = new AsyncImageLoader(context);
        imageLoader.downloadImage(colorList.get(0).getString("fileUrl"), 0, false, (bitmap, code) -> {
            if (bitmap == null) {
                ToastUtility.showLong("下载图片错误！");
                return;
            }

            // The text is stamped before the swatch strip is added, so it lands at the bottom
            // right of the photo rather than of the strip.
            bitmap = ImageUtil.drawTextToRightBottom(context, bitmap,
                    "SmartColor © 版权所有", 7, Color.WHITE, 10, 10);
            bitmap = drawColorImage(bitmap);

            String title = String.format("您的朋友：%s, 为您分享了一份灵感配色方案", StaticVariable.getUserName());
            String url = "https://app.example/feelingdetail?paletteId=" + myFeeling.getIntValue("id");
            String path = String.format("/pages/feeling/palettedetail/palettedetail?paletteId=%d", myFeeling.getIntValue("id"));

            // When the user is logged in, both the web URL and the mini program path also carry
            // the user's cusnum.
            if (StaticVariable.getLoginState()) {
                url = "https://app.example/feelingdetail"
                        + "?paletteId=" + myFeeling.getIntValue("id") + "&cusnum=" + StaticVariable.getUserNum();
                path = String.format("/pages/feeling/palettedetail/palettedetail?paletteId=%s&cusnum=%s",
                        myFeeling.getIntValue("id"), StaticVariable.getUserNum());
            }

            // If saving fails, the method returns without any message.
            String imagePath = ImageUtil.saveImageToLocal(ImageUtil.getQcCodePic(context, url, bitmap), "smartcus_shareImage_palettedetail");
            if (imagePath == null) return;

            ShareAsMiniProgramFragment shareFragment = ShareAsMiniProgramFragment.newInstance(
                    "http://www.app.example",
                    title,
                    title,
                    imagePath,
                    path,
                    url,
                    "YOUR_MINI_PROGRAM_ID");
            shareFragment.show(fragmentManager, "qccode");
        });
    }

    /**
     * The launcher is registered in a field initializer, which satisfies the AndroidX rule that
     * registerForActivityResult is called before the fragment is created.
     */
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), (isGranted) -> {
        if (isGranted) {
            sendShare();
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡", true);
        }
    });
    //endregion

    //region draw share bitmap
    private Bitmap drawColorImage(Bitmap bitmap) {

        // Builds a white 250px strip of up to six swatches and stacks it under the photo with a
        // 3px gap. For a 1095px-wide photo, colorWidth is (1095-15)/6 = 180. Swatch i spans x from
        // 3+183i to 180+183i, which is 177px wide with a 3px gap. Swatch 0 spans 3..180 and swatch
        // 5 spans 918..1095.
        int colorSize = 6;

        int colorWidth = (bitmap.getWidth() - 15) / colorSize;
        int width = bitmap.getWidth();
        int colorHeight = 250;
        Bitmap colorBitmap = Bitmap.createBitmap(width, colorHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colorBitmap);
        canvas.drawColor(Color.WHITE);
        // Entries beyond the sixth are ignored, matching the six swatches shown on screen.
        int cnt = Math.min(colorList.size(), colorSize);
        for (int i = 0; i < cnt; i++) {
            int color = ColorSpaceHelper.getInstance().String2Color(colorList.get(i).getString("hexString"));
            // Text color is chosen against each swatch's fill so the labels stay readable.
            int textColor = Util.getTextColorForBackground(color);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            Rect rect = new Rect(3 + (colorWidth + 3) * i, 0,
                    colorWidth + (colorWidth + 3) * i, 247);
            canvas.drawRect(rect, paint);

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStrokeWidth(3);
            textPaint.setColor(textColor);
            textPaint.setTextSize(24f);
            String hex = colorList.get(i).getString("hexString").toUpperCase();
            int textWidth = ImageUtil.getTextWidth(textPaint, hex);
            // The hex label is centered within colorWidth, not within the narrower rect, and sits
            // at baseline 60; the name label at size 30 sits at baseline 215.
            canvas.drawText(hex, rect.left + (colorWidth - textWidth) / 2, 60f, textPaint);
            textPaint.setTextSize(30f);
            textWidth = ImageUtil.getTextWidth(textPaint, colorList.get(i).getString("spaceame"));
            canvas.drawText(colorList.get(i).getString("spaceame"), rect.left + (colorWidth - textWidth) / 2, 215, textPaint);
        }
        // The output height is the photo height plus 3 plus 250; the photo is drawn at the top and
        // the strip starts 3px below it, leaving a white line between them.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + colorHeight + 3, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawColor(Color.WHITE);
        resultCanvas.drawBitmap(bitmap, 0, 0,null);
        resultCanvas.drawBitmap(colorBitmap, 0, bitmap.getHeight() + 3, null);
        return result;
    }
    //endregion

    private void loadData() {
        hud = KProgressHUD.create(context).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        // The double-brace initializer creates an anonymous JSONObject subclass whose instance
        // block adds the palette id.
        JSONObject jsonObject = new JSONObject() {{
            put("paletteId", myFeeling.getIntValue("id"));
        }};
        ApiUtils.getInstance().request("https://app.example/api/palette", ApiUtils.RequestMethod.POST, "PaletteDetailList", jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult data) {
                hud.dismiss();
                // data.Data is parsed as a JSON array, one object per color entry, and
                // createLayout runs only after colorList has been assigned.
                colorList = JSONObject.parseArray(data.Data).toJavaList(JSONObject.class);
                createLayout();
            }

            @Override
            public void failure(ApiResult data) {
                // On failure only the progress dialog closes, so colorList stays null and no
                // swatches are built.
                hud.dismiss();
            }
        });
    }

    private void createLayout() {
        // The image and its tap-to-enlarge handler are set only when the first entry has a
        // fileUrl.
        if (colorList.size() > 0 && !Utility.isObjectNull(colorList.get(0).get("fileUrl"))) {
            ClassFun.getInstance().imageFromUrl(imageView, Utility.myConvertToString(colorList.get(0).get("fileUrl")));
            imageView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View view) {
                    ImageUtil.viewBigImage(context,
                            Utility.myConvertToString(colorList.get(0).get("fileUrl")));
                }
            });
        }

        // 清理旧的颜色色块
        mColorHolder.removeAllViews();

        // 手动设置色块的宽高
        int width = ScreenUtils.getScreenWidth() / 6;
        // Each swatch is a sixth of the screen width; on a 1080px screen that is 180px wide and
        // 60dp tall.
        int height = ConvertUtils.dp2px(60);
        int cnt = Math.min(colorList.size(), 6);

        for (int i = 0; i < cnt; i++) {
            int colorInt = ColorSpaceHelper.getInstance().String2Color(colorList.get(i).getString("hexString"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            TextView textView = new TextView(context);
            textView.setTextColor(
                    Util.getTextColorForBackground(colorInt));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(10);
            // The tag stores the list index, which setBlockColorStatus reads back to find each
            // view's entry.
            textView.setTag(i);
            textView.setBackgroundColor(colorInt);
            // The lambda captures this swatch's colorInt, so a tap shows that color's details and
            // moves the highlight to this view.
            textView.setOnClickListener(v -> {
                setColorDetail(colorInt);
                setBlockColorStatus(textView);
            });
            mColorHolder.addView(textView, params);
        }

        // Selects the first swatch at load time, so lab is set and the first block is highlighted
        // without a tap.
        if (colorList.size() > 0) {
            setColorDetail(ColorSpaceHelper.getInstance().String2Color(colorList.get(0).getString("hexString")));
            setBlockColorStatus((TextView) mColorHolder.getChildAt(0));
        }
    }

    /**
     * Fills both backgrounds with the chosen color and stores its light-compensated LAB value for
     * the measure button.
     */
    private void setColorDetail(int color) {
        imglayout.setBackground(new ColorDrawable(color));
        linecolor.setBackground(new ColorDrawable(color));

        LAB source = ColorSpaceHelper.getInstance().Color2Lab(color);
        lab = ClassFun.getInstance().LightCompensate(source, false);
        RGB rgb = ColorSpaceHelper.getInstance().Color2Rgb(color);
        // Each channel is rounded only for display; a channel of 127.6 is shown as 128.
        String rgbstr = String.format("RGB [%s, %s, %s]",
                Math.round(rgb.getR()),
                Math.round(rgb.getG()),
                Math.round(rgb.getB()));
        // The color is rebuilt from the RGB value before the contrasting text color is picked for
        // the four labels.
        color = ColorSpaceHelper.getInstance().Rgb2Color(rgb);
        int textColor = Util.getTextColorForBackground(color);

        textrgb.setText(rgbstr);
        texthex.setText(String.format("Hex %s", ColorSpaceHelper.getInstance().Rgb2String(rgb).toUpperCase()));
        textrgb.setTextColor(textColor);
        texthex.setTextColor(textColor);
        texttitle.setTextColor(textColor);
        textsemi.setTextColor(textColor);
    }

    /**
     * Resets every swatch to its unselected look and sets its name label, then redraws the active
     * swatch with a red border. The child count equals the number of swatches built, at most six,
     * so index i is always within colorList.
     */
    private void setBlockColorStatus(TextView activeColorText) {
        for (int i = 0; i < mColorHolder.getChildCount(); i++) {
            TextView textView = (TextView) mColorHolder.getChildAt(i);
            textView.setText(colorList.get(i).getString("spaceame"));
            // The index comes from the tag, not the loop counter; both match because createLayout
            // tags the views in insertion order.
            int index = Utility.myConvertInt(textView.getTag());
            int color = ColorSpaceHelper.getInstance().String2Color(colorList.get(index).getString("hexString"));
            setDrawable(textView, color, false);
        }

        int index = Utility.myConvertInt(activeColorText.getTag());
        int color = ColorSpaceHelper.getInstance().String2Color(colorList.get(index).getString("hexString"));
        setDrawable(activeColorText, color, true);
    }

    /**
     * A new GradientDrawable replaces the plain background each time, with a 0.5dp stroke that is
     * red for the active swatch and transparent otherwise.
     */
    private void setDrawable(TextView textView, int color, boolean isActive) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(ConvertUtils.dp2px(0.5f),
                isActive ? Color.RED : Color.TRANSPARENT);
        gradientDrawable.setColor(color);
        textView.setBackground(gradientDrawable);
    }

    private void openClientDetail() {
        String where = "";
        // When both ids exist the clause becomes, for example, "id=5 or unionId=#abc#"; with only
        // one id it becomes a single condition.
        if (myFeeling.getIntValue("app_userid") > 0 &&
                !Utility.isObjectNull(myFeeling.getString("unionId"))) {
            where = String.format("id=%d or unionId=#%s#",
                    myFeeling.getIntValue("app_userid"), myFeeling.getString("unionId"));
        } else if (myFeeling.getIntValue("app_userid") > 0) {
            where = String.format("id=%d", myFeeling.getIntValue("app_userid"));
        } else if (!Utility.isObjectNull(myFeeling.getString("unionId"))) {
            where = String.format("unionId=#%s#", myFeeling.getString("unionId"));
        } else {
            // This branch returns without any message, because the button handler has already
            // shown the message for this case.
            return;
        }

        hud.show();

        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(where);
        // The page size is 1, so at most the first matching client comes back.
        filter.setPageSize(1);
        filter.setPageIndex(1);
        filter.setSortDirection(1);

        ApiUtils.getInstance().request("Gy_Client", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult data) {
                hud.dismiss();

                JSONObject obj = JSONObject.parseObject(data.Data);
                // The response's recordList array is read, and its first element, if any, opens
                // the client screen.
                List<JSONObject> list = obj.getJSONArray("recordList").toJavaList(JSONObject.class);

                if (list != null && list.size() > 0) {
                    getMainActivity().openClientInfoFragment(list.get(0));
                } else {
                    ToastUtility.showShort("没有相关顾问信息");
                }
            }

            @Override
            public void failure(ApiResult data) {
                // The failure path only shows a toast and closes the dialog; nothing is retried.
                ToastUtility.showShort("查找顾问发生错误");
                hud.dismiss();
            }
        });
    }
}
