/*
 * Shows a named gradient color scheme held in a JSON object with keys name and hex1 to hex5. hex1
 * and hex2 are read without any presence check, and hex3 to hex5 only when present and non-null.
 * Each color gets a swatch, its hex text and an RGB string, and rows whose color is missing are
 * hidden. One button opens a mini-program gradient page with the colors as a URL-encoded JSON
 * array. The share button first requests storage write permission; only when it is granted does
 * shareColour draw a poster, combine it with a QR code, save it and open a share dialog. setArgs
 * must run before init, since every path reads colorList.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.dominantcolors.Util;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ImageUtil;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

public class ColorGradientFragment extends BaseFragment {
    /**
     * Scheme data set by setArgs: "name" plus color strings under hex1 to hex5.
     */
    private JSONObject colorList;

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts, as
     * androidx requires. A granted result continues to shareColour; a denied one shows ClassFun's
     * permission dialog instead.
     */
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if(isGranted) {
                    shareColour();
                }else{
                    ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡", true);
                }
            });

    @Override
    protected int layoutId() {
        return R.layout.fragment_color_gradient;
    }

    @Override
    protected void init() {
        setTitle("渐变效果");
        enableLeftButton("返回", 0);
        initView();
    }

    public void setArgs(JSONObject colorlist) {
        colorList = colorlist;
    }

    private void initView() {
        getView().findViewById(R.id.btn_openmini).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // hex1 and hex2 are always added. hex3 to hex5 are added only when present and
                // non-null, and list order follows the key number.
                List<String> colorArray = new ArrayList<>();

                colorArray.add(colorList.getString("hex1"));
                colorArray.add(colorList.getString("hex2"));
                if (colorList.containsKey("hex3") && !Utility.isObjectNull(colorList.getString("hex3"))) {
                    colorArray.add(colorList.getString("hex3"));
                }
                if (colorList.containsKey("hex4") && !Utility.isObjectNull(colorList.getString("hex4"))) {
                    colorArray.add(colorList.getString("hex4"));
                }
                if (colorList.containsKey("hex5") && !Utility.isObjectNull(colorList.getString("hex5"))) {
                    colorArray.add(colorList.getString("hex5"));
                }

                // Two colors become a two-element JSON array string, which is URL-encoded so its
                // brackets, quotes and commas survive inside the colorList query parameter.
                String param = JSONObject.toJSONString(colorArray);
                String path = "/pages/tools/gradients/gradients?colorList=" + EncodeUtils.urlEncode(param);
                ClassFun.getInstance().LaunchWxMiniProgram(context, path, "<MINI_PROGRAM_ORIGIN_ID>");
            }
        });

        TextView text_name = (TextView) getView().findViewById(R.id.textcase_name);
        TextView btn_1 = (TextView) getView().findViewById(R.id.texthex1);
        TextView btn_1_rgb = (TextView) getView().findViewById(R.id.texthex1rgb);
        TextView btn_2 = (TextView) getView().findViewById(R.id.texthex2);
        TextView btn_2_rgb = (TextView) getView().findViewById(R.id.texthex2rgb);
        TextView btn_3 = (TextView) getView().findViewById(R.id.texthex3);
        TextView btn_3_rgb = (TextView) getView().findViewById(R.id.texthex3rgb);
        TextView btn_4 = (TextView) getView().findViewById(R.id.texthex4);
        TextView btn_4_rgb = (TextView) getView().findViewById(R.id.texthex4rgb);
        TextView btn_5 = (TextView) getView().findViewById(R.id.texthex5);
        TextView btn_5_rgb = (TextView) getView().findViewById(R.id.texthex5rgb);

        // hex1's color is used both for the scheme name's text and for the first swatch.
        int color = ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex1"));
        text_name.setTextColor(color);

        text_name.setText(colorList.getString("name"));

        TextView btn_color_1 = (TextView) getView().findViewById(R.id.texthexcolor1);
        btn_color_1.setBackgroundColor(color);
        btn_1.setText(colorList.getString("hex1"));
        // The RGB row shows whatever toString of ColorSpaceHelper's RGB object returns.
        btn_1_rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex1")).toString());

        TextView btn_color_2 = (TextView) getView().findViewById(R.id.texthexcolor2);
        btn_color_2.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex2")));
        btn_2.setText(colorList.getString("hex2"));
        btn_2_rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex2")).toString());

        if(colorList.containsKey("hex3") && !Utility.isObjectNull(colorList.getString("hex3"))){
            TextView btn_color_3 = (TextView) getView().findViewById(R.id.texthexcolor3);
            btn_color_3.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex3")));
            btn_3.setText(colorList.getString("hex3"));
            btn_3_rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex3")).toString());
        }else{
            // Row 3 is hidden when hex3 is absent or null.
            getView().findViewById(R.id.line3).setVisibility(View.GONE);
        }

        if(colorList.containsKey("hex4") && !Utility.isObjectNull(colorList.getString("hex4"))){
            // Rows 4 and 5 are set visible or gone explicitly in each branch, so their visibility
            // follows the data whatever the layout's default is.
            getView().findViewById(R.id.line4).setVisibility(View.VISIBLE);
            TextView btn_color_4 = (TextView) getView().findViewById(R.id.texthexcolor4);
            btn_color_4.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex4")));
            btn_4.setText(colorList.getString("hex4"));
            btn_4_rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex4")).toString());

        }else{
            getView().findViewById(R.id.line4).setVisibility(View.GONE);
        }

        if(colorList.containsKey("hex5") && !Utility.isObjectNull(colorList.getString("hex5"))){
            getView().findViewById(R.id.line5).setVisibility(View.VISIBLE);
            TextView btn_color_5 = (TextView) getView().findViewById(R.id.texthexcolor5);
            btn_color_5.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex5")));
            btn_5.setText(colorList.getString("hex5"));
            btn_5_rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(colorList.getString("hex5")).toString());
        }else{
            getView().findViewById(R.id.line5).setVisibility(View.GONE);
        }

        View btn_share = getView().findViewById(R.id.btn_share);
        btn_share.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The result arrives in the storagePermission callback, which runs shareColour
                // only if the permission is granted.
                storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
    }

    private void shareColour(){
        List<String> colorArray = new ArrayList<>();
        // Collects hex1 to hex5 in order, skipping absent or null keys. Unlike the mini-program
        // button, hex1 and hex2 are checked too.
        for (int i =0 ;i<5; i++) {
            String hexname = String.format("hex%d", i + 1);
            if(colorList.containsKey(hexname) && !Utility.isObjectNull(colorList.getString(hexname))){
                colorArray.add(colorList.getString(hexname));
            }
        }

        // Both templates are filled with the same encoded color list and user number: qrOpt
        // becomes the mini-program path, and shareUrlPrefix becomes the web link encoded into the
        // QR code.
        String qrOpt = "/pages/tools/gradients/gradients?colorList=%s&cusnum=%s";
        String shareUrlPrefix = "https://color.colortool.example/gradients?colorList=%s&cusnum=%s";

        String param = JSON.toJSONString(colorArray);
        String parameter = String.format(qrOpt, EncodeUtils.urlEncode(param), StaticVariable.getUserNum());
        String shareUrl = String.format(shareUrlPrefix, EncodeUtils.urlEncode(param), StaticVariable.getUserNum());
        String shareDetail = String.format("%s 为您分享一套配色方案", StaticVariable.getUserName());

        // The poster is drawn first, and getQcCodePic then combines it with a QR code built from
        // shareUrl.
        Bitmap picture = drawColorImage();
        //生成二维码
        Bitmap bitmap = ImageUtil.getQcCodePic(context, shareUrl, picture);

        //保存图片
        String imgUrl = ImageUtil.saveImageToLocal(bitmap, "smartcus_shareImage_case");
        // If saving returns no path, sharing stops without showing the dialog.
        if (imgUrl == null) {
            return;
        }

        // The dialog receives the saved image path, the mini-program path and the web share URL,
        // and is shown under the tag "qccode".
        ShareAsMiniProgramFragment shareAsMiniProgramFragment =
                ShareAsMiniProgramFragment.newInstance("https://www.colortool.example", shareDetail, "配色方案",
                        imgUrl, parameter, shareUrl, "<SHARE_MINI_PROGRAM_ORIGIN_ID>");
        shareAsMiniProgramFragment.show(fragmentManager, "qccode");
    }

    /**
     * Draws the scheme name above the color strip. 5 strips are drawn when hex5 is set, 4 when
     * hex4 is set, otherwise 3.
     */
    private Bitmap drawColorImage() {
        // hex4 is checked independently of hex3, so with hex4 set and hex3 null colorNum is 4 and
        // the loop below leaves slot 3 empty.
        int colorNum;
        if (colorList.containsKey("hex5") && !Utility.isObjectNull(colorList.getString("hex5"))) {
            colorNum = 5;
        } else if (colorList.containsKey("hex4") && !Utility.isObjectNull(colorList.getString("hex4"))) {
            colorNum = 4;
        } else {
            colorNum = 3;
        }

        // Screen width less the 3px gaps between strips, split evenly. With a 1080px screen and 3
        // colors: (1080 - 6) / 3 = 358, and the strips start at x 3, 364 and 725.
        int colorWidth = ((ScreenUtils.getScreenWidth() - 3 * (colorNum - 1)) / colorNum);

        //渐变条图片
        Bitmap bitmap = Bitmap.createBitmap(ScreenUtils.getScreenWidth(), 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        for (int i = 0; i < colorNum; i++) {
            String hexname = String.format("hex%d", i + 1);
            // A null color is skipped, so its slot stays white while later colors keep their
            // positions.
            if (Utility.isObjectNull(colorList.getString(hexname))) {
                continue;
            }

            int color = ColorSpaceHelper.getInstance().String2Color(colorList.getString(hexname));
            // Text color is chosen per strip so the hex and RGB labels contrast with that strip.
            int txtColor = Util.getTextColorForBackground(color);

            Paint paintRec = new Paint();
            paintRec.setStyle(Paint.Style.FILL);
            paintRec.setColor(color);
            Rect rectangle = new Rect();
            rectangle.left = 3 + i * (colorWidth + 3);
            rectangle.top = 0;
            rectangle.right = rectangle.left + colorWidth;
            rectangle.bottom = 197;
            canvas.drawRect(rectangle, paintRec);

            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setStrokeWidth(3);
            textPaint.setColor(txtColor);
            textPaint.setTextSize(24);

            int x = 0, y = 60;
            String hex = colorList.getString(hexname).toUpperCase();
            int textWidth = ImageUtil.getTextWidth(textPaint, hex);
            // Centers the text in its strip: with width 358 and text 100px wide, x = left + 129.
            // Text wider than the strip gets a negative offset and spills past its left edge.
            x = rectangle.left + (colorWidth - textWidth) / 2;
            canvas.drawText(hex, x, y, textPaint);

            textPaint.setTextSize(30);
            // The RGB label is derived from the parsed int color and drawn larger (30) near the
            // bottom, at baseline y 170.
            String rgb = ColorSpaceHelper.getInstance().Color2Rgb(color).toString();
            textWidth = ImageUtil.getTextWidth(textPaint, rgb);
            x = rectangle.left + (colorWidth - textWidth) / 2;
            y = 170;
            canvas.drawText(rgb, x, y, textPaint);
        }

        // Final poster height 353 = 153 for the title area + 200 for the strip pasted at y 153.
        Bitmap result = Bitmap.createBitmap(ScreenUtils.getScreenWidth(), 353, Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawColor(Color.WHITE);

        int x = 0, y = 95;
        String name = colorList.getString("name");
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(3);
        // The scheme name is drawn in hex1's color at size 54 with baseline y 95, centered across
        // the screen width.
        textPaint.setColor(ColorSpaceHelper.getInstance().String2Color(colorList.getString("hex1")));
        textPaint.setTextSize(54);
        int textWidth = ImageUtil.getTextWidth(textPaint, name);
        x = (ScreenUtils.getScreenWidth() - textWidth) / 2;
        resultCanvas.drawText(name, x, y, textPaint);

        resultCanvas.drawBitmap(bitmap, 0, 153, null);

        return result;
    }
}
