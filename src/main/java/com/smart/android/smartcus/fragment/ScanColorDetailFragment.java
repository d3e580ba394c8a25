/*
 * Shows one color card as a detail screen. init sets up the navigation bar and calls initView,
 * which binds the views and then calls fillColorDetail. fillColorDetail paints the panel from the
 * card's light-compensated Lab value and lists that value in several color spaces. setArgs must
 * supply the card before init, because all display, share and button code reads the card field.
 * The share button requests storage permission, and a grant runs sendShare, which snapshots the
 * color panel, builds a QR picture and opens ShareAsMiniProgramFragment. The client and device
 * buttons each query the API for one matching record and hand it to the main activity.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.dominantcolors.Util;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.CMYK;
import com.smart.android.smartcus.colorspace.HSB;
import com.smart.android.smartcus.colorspace.HSL;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.LCHab;
import com.smart.android.smartcus.colorspace.RGB;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ImageUtil;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ScanColorDetailFragment extends BaseFragment {
    private TextView textdatetime;
    private TextView texttitle;
    /**
     * Card being displayed. setArgs sets it; fillColorDetail, sendShare and every click handler
     * read it without a null check.
     */
    private ColorCard card;
    private LinearLayout linecolor;
    private Button btn_client;
    private Button btn_device;
    private Button btn_coloranalyse;
    /**
     * Progress overlay used only by the client lookup; both of that lookup's callbacks dismiss it.
     */
    private KProgressHUD hud;

    private Button btn_semi;

    @Override
    protected void init() {
        setTitle("读取数据");
        this.enableLeftButton("返回", 0);
        enableRightButton("分享", 0);
        initView();
    }

    @Override
    protected void navRightClicked() {
        //分享
        if (StaticVariable.getLoginState()) {
            // This is the only call that starts the permission request, so sharing is reachable
            // only when logged in; the result arrives in the storagePermission callback below.
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            ToastUtility.showShort("未登录系统，不能分享");
        }
    }

    //region【委托】
    public interface ScanColorDetailFragmentDelegate {
        /**
         * Methods a host implements to close this fragment when it is shown modally and to open
         * the analysis screen for a card.
         */
        void closeModalFragment(Fragment frag, boolean bCancel);

        void openColorAnalyseFragment(ColorCard item);
    }
    //endregion

    //region 【分享】
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        // Registered in a field initializer so registration happens while the fragment is created,
        // as the Activity Result API requires. A grant goes straight to sendShare; a denial shows
        // ClassFun's permission dialog for storage access.
        if (granted) {
            sendShare();
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡", true);
        }
    });

    //发送到微信小程序进行分享
    private void sendShare() {
        //颜色值
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        // The same compensation as in fillColorDetail is applied first, so the shared hex matches
        // the value shown in texthex.
        String hexValue = ColorSpaceHelper.getInstance().Lab2String(lab);
        String shareTitle;
        // Title reads roughly "Your friend %s shared a color scheme for color %s", using the user
        // name and the upper-cased hex.
        shareTitle = String.format("您的朋友：%s, 为您分享了 %s 颜色的配色方案", StaticVariable.getUserName(), hexValue.toUpperCase());

        String shareUrl;
        String miniPath;
        // The web link and the mini-program path both carry the upper-cased hex as the color
        // parameter; when logged in, both are rebuilt with the user number appended as cusnum.
        shareUrl = String.format("https://color.colorshare.example/colordetail?color=%s", hexValue.toUpperCase());
        miniPath = String.format("/pages/feeling/colordetail/colordetail?color=%s", hexValue.toUpperCase());
        if (StaticVariable.getLoginState()) {
            shareUrl = String.format("https://color.colorshare.example/colordetail?color=%s&cusnum=%s", hexValue.toUpperCase(), StaticVariable.getUserNum());
            miniPath = String.format("/pages/feeling/colordetail/colordetail?color=%s&cusnum=%s", hexValue.toUpperCase(), StaticVariable.getUserNum());
        }
        //预览图片
        Bitmap bitmap = ImageUtil.convertViewToBitmap(getView().findViewById(R.id.linecolor));
        //分享图片就是二维码，没有其它内容
        String logoPath = ImageUtil.saveImageToLocal(ImageUtil.getQcCodePic(context, shareUrl, bitmap), "smartcus_shareImage_colordetail");

        // Arguments follow newInstance's order. The site address becomes shareUrl, and the title
        // also serves as the content. The saved picture path, built from the color link and the
        // panel snapshot, becomes the share image. The color link goes in as miniUrl, which the
        // dialog encodes in its own QR code.
        ShareAsMiniProgramFragment
                .newInstance("http://www.colorshare.example",
                        shareTitle,
                        shareTitle,
                        logoPath,
                        miniPath,
                        shareUrl,
                        "YOUR_MINI_PROGRAM_ORIGINAL_ID"
                )
                .show(fragmentManager, "qccode");
    }

    //endregion

    public void setArgs(ColorCard card) {
        // Must be called before the view is built, since fillColorDetail reads card immediately.
        this.card = card;
    }

    private void initView() {
        // Uses getView(), so this only works after the layout is inflated; the buttons must be
        // bound here before fillColorDetail colors them and attaches listeners.
        textdatetime = getView().findViewById(R.id.textdatetime);
        texttitle = getView().findViewById(R.id.texttitle);
        linecolor = getView().findViewById(R.id.linecolor);
        btn_device = getView().findViewById(R.id.btn_device);
        btn_client = getView().findViewById(R.id.btn_client);
        btn_coloranalyse = getView().findViewById(R.id.btn_coloranalyse);
        btn_semi = getView().findViewById(R.id.btn_semi);
        fillColorDetail();
    }

    private void fillColorDetail() {
        // LightCompensate with true adjusts the stored Lab before display. The background and
        // every number below come from this compensated lab, not from card.getLab() directly.
        LAB lab = ClassFun.getInstance().LightCompensate(card.getLab(), true);
        int bgcolor = ColorSpaceHelper.getInstance().Lab2Color(lab);
        texttitle.setText(String.format("从%s读取", StringUtils.isEmpty(card.getSource()) ? "未知途径" : card.getSource()));
        linecolor.setBackgroundColor(bgcolor);
        // Each label and button takes the text color Util picks for this background so it stays
        // readable on both light and dark colors.
        textdatetime.setTextColor(Util.getTextColorForBackground(bgcolor));
        texttitle.setTextColor(Util.getTextColorForBackground(bgcolor));

        btn_client.setTextColor(Util.getTextColorForBackground(bgcolor));
        btn_device.setTextColor(Util.getTextColorForBackground(bgcolor));
        btn_coloranalyse.setTextColor(Util.getTextColorForBackground(bgcolor));

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINA);
        // A createTime of 0 is treated as unset. The label then shows "今天" (today) with the
        // current hour and minute, e.g. 今天 14:05, instead of the card's time.
        if (card.getCreateTime() == 0) {
            textdatetime.setText(String.format("今天 %s", TimeUtils.millis2String(System.currentTimeMillis(), sdf)));
        } else {
            textdatetime.setText(TimeUtil.getTimeStr(card.getCreateTime()));
        }

        ((TextView) getView().findViewById(R.id.textlrv)).setText(String.format("%s", Math.round(lab.toXYZ().getY() * 100)));
        ((TextView) getView().findViewById(R.id.texthex)).setText(ColorSpaceHelper.getInstance().Lab2String(lab).toUpperCase());
        //LAB
        TextView textlabl = getView().findViewById(R.id.textlabl);
        TextView textlaba = getView().findViewById(R.id.textlaba);
        TextView textlabb = getView().findViewById(R.id.textlabb);
        // Lab components keep two decimals, e.g. an L of 53.2412 shows as 53.24.
        textlabl.setText(String.format("%.2f", lab.getL()));
        textlaba.setText(String.format("%.2f", lab.getA()));
        textlabb.setText(String.format("%.2f", lab.getB()));
        //HSB
        TextView texthsbh = getView().findViewById(R.id.texthsbh);
        TextView texthsbs = getView().findViewById(R.id.texthsbs);
        TextView texthsbb = getView().findViewById(R.id.texthsbb);
        HSB hsb = ColorSpaceHelper.getInstance().Lab2Hsb(lab);
        // Hue is rounded to a whole number. Saturation and brightness are multiplied by 100, so an
        // S of 0.456 shows as 45.60.
        texthsbh.setText(String.format("%s", Math.round(hsb.getH())));
        texthsbs.setText(String.format("%.2f", hsb.getS() * 100));
        texthsbb.setText(String.format("%.2f", hsb.getB() * 100));
        //RGB
        TextView textrgbr = getView().findViewById(R.id.textrgbr);
        TextView textrgbg = getView().findViewById(R.id.textrgbg);
        TextView textrgbb = getView().findViewById(R.id.textrgbb);
        RGB rgb = ColorSpaceHelper.getInstance().Lab2Rgb(lab);
        // Channels are rounded with Math.round, which returns a long, so %s prints a plain integer
        // such as 128.
        textrgbr.setText(String.format("%s", Math.round(rgb.getR())));
        textrgbg.setText(String.format("%s", Math.round(rgb.getG())));
        textrgbb.setText(String.format("%s", Math.round(rgb.getB())));

        //CMYK
        TextView textcmykc = getView().findViewById(R.id.textcmykc);
        TextView textcmykm = getView().findViewById(R.id.textcmykm);
        TextView textcmyky = getView().findViewById(R.id.textcmyky);
        TextView textcmykk = getView().findViewById(R.id.textcmykk);
        // CMYK is derived from the rgb result rather than from lab, and each part is rounded for
        // display.
        CMYK cmyk = ColorSpaceHelper.getInstance().Rgb2Cmyk(rgb);
        textcmykc.setText(String.format("%s", Math.round(cmyk.getC())));
        textcmykm.setText(String.format("%s", Math.round(cmyk.getM())));
        textcmyky.setText(String.format("%s", Math.round(cmyk.getY())));
        textcmykk.setText(String.format("%s", Math.round(cmyk.getK())));

        //LCH
        TextView textlchl = getView().findViewById(R.id.textlchl);
        TextView textlchc = getView().findViewById(R.id.textlchc);
        TextView textlchh = getView().findViewById(R.id.textlchh);
        // LCh is computed from Lab directly and keeps two decimals for all three parts.
        LCHab lch = LCHab.fromLAB(lab);
        textlchl.setText(String.format("%.2f", lch.getL()));
        textlchc.setText(String.format("%.2f", lch.getC()));
        textlchh.setText(String.format("%.2f", lch.getH()));

        //HSL
        TextView texthslh = getView().findViewById(R.id.texthslh);
        TextView texthsls = getView().findViewById(R.id.texthsls);
        TextView texthsll = getView().findViewById(R.id.texthsll);
        // Like CMYK, HSL comes from rgb; hue is rounded, while S and L are multiplied by 100 as
        // with HSB.
        HSL hsl = ColorSpaceHelper.getInstance().Rgb2Hsl(rgb);
        texthslh.setText(String.format("%s", Math.round(hsl.getH())));
        texthsls.setText(String.format("%.2f", hsl.getS() * 100));
        texthsll.setText(String.format("%.2f", hsl.getL() * 100));

        //顾问的协议编号
        if (!Utility.isObjectNull(card.getClientNum())) {
            btn_client.setVisibility(View.VISIBLE);
            btn_client.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (Utility.isObjectNull(card.getClientNum())) {
                        ToastUtility.showShort("没有相关顾问");
                        return;
                    }
                    viewClientInfo(card.getClientNum());
                }
            });
        }

        //有设备编号，说明在系统中是关联了仪器的
        if (!Utility.isObjectNull(card.getSerialNo())) {
            // A serial number marks a card linked to an instrument. The click looks up the device
            // by serial number and client number together.
            btn_device.setVisibility(View.VISIBLE);
            btn_device.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    openEquipmentDetails(card.getClientNum(), card.getSerialNo());
                }
            });
        }

        // Unlike the client and device buttons, the analysis and SEMI buttons are always wired,
        // and both pass the whole card to the main activity.
        btn_coloranalyse.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                getMainActivity().openColorAnalyseFragment(card);
            }
        });

        btn_semi.setTextColor(Util.getTextColorForBackground(bgcolor));

        btn_semi.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //发送样品SEMI检测
                getMainActivity().openMeasureFragment(card);
            }
        });
    }

    //region 【查看关联顾问信息】
    private void viewClientInfo(String clientnum) {
        // The overlay stays up until the success or failure callback dismisses it; the device
        // lookup shows no overlay.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...")
                .show();
        PagerFilter pagerFilter = new PagerFilter();
        // The number is wrapped in # delimiters, e.g. Number=#C001# for client C001; page size 1
        // and page index 1 ask for only the first match.
        pagerFilter.setStrWhere("Number=#" + clientnum + "#");
        pagerFilter.setPageSize(1);
        pagerFilter.setPageIndex(1);
        //调用接口获取信息
        ApiUtils.getInstance().request("Gy_Client", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {

            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // result.Data is parsed as JSON and its recordList array is taken; only the first
                // record is opened, and an empty list shows a toast instead.
                List<JSONObject> list = JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    getMainActivity().openClientInfoFragment(list.get(0));
                } else {
                    ToastUtility.showShort("没有相关顾问信息");
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询顾问信息发生错误");
            }
        });
    }
    //endregion

    //region 【查看关联仪器信息】
    private void openEquipmentDetails(String clientNum, String serialNo) {
        PagerFilter pagerFilter = new PagerFilter();
        // Both values must match; for serial S1 and client C001 the filter is SerialNo=#S1# and
        // RegistClientNum=#C001#.
        pagerFilter.setStrWhere(String.format("SerialNo=#%s# and RegistClientNum=#%s#", serialNo, clientNum));
        pagerFilter.setPageSize(1);
        pagerFilter.setPageIndex(1);
        //调用接口获取信息
        ApiUtils.getInstance().request("App_CustomerDevice", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {

            @Override
            public void success(ApiResult result) {
                // As in viewClientInfo, only the first record of recordList is opened, here in the
                // equipment detail screen.
                List<JSONObject> list = JSONObject.parseObject(result.Data).getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0) {
                    getMainActivity().openEquipmentDetail(list.get(0));
                } else {
                    ToastUtility.showShort("没有该设备的信息");
                }
            }

            @Override
            public void failure(ApiResult result) {
                // There is no overlay to dismiss here, so failure only shows a toast.
                ToastUtility.showShort("查询设备信息时发生错误");
            }
        });
    }

    //endregion
    @Override
    protected int layoutId() {
        // Layout for this screen; every ID looked up in initView and fillColorDetail must exist in
        // it.
        return R.layout.fragment_scancolordetail;
    }
}
