/*
 * Shows a dialog with a QR code for a link built from the current user's number, and lets the user
 * share it through WeChat or save it. onCreateDialog inflates the layout, then initView wires the
 * buttons and builds the link and the on-screen code. Each of the three share buttons first needs
 * WeChat installed, then composes a poster from a background image, a smaller QR code and the
 * inviter's name and phone. The poster goes to a mini program or the timeline, while the favourite
 * button instead saves a larger QR code to the gallery, and the dialog closes after that action.
 */
package com.smart.android.smartcus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ImageUtil;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class ClientShareQcCodeFragment extends DialogFragment implements View.OnClickListener {

    private View view;
    private ImageView imageView_Qccode;
    private String shareUrl;

    /**
     * Set in onAttach and passed to the share and gallery helpers, so it is only filled once the
     * fragment is attached.
     */
    private Context context;

    public static ClientShareQcCodeFragment newInstance () {

        return new ClientShareQcCodeFragment();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // The layout is inflated with no parent because the AlertDialog hosts it, and it is kept
        // in a field because initView looks its children up through it.
        view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_client_share_qccode, null);
        builder.setView(view);

        // Must run after the view is assigned, since every lookup in initView goes through that
        // field.
        initView();

        return builder.create();

    }

    private void initView() {

        imageView_Qccode = view.findViewById(R.id.imageView_Qccode);

        // Close is handled on its own; the other three buttons route to onClick and are told apart
        // by view id.
        view.findViewById(R.id.btn_close).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.btn_wx).setOnClickListener(this);
        view.findViewById(R.id.btn_time).setOnClickListener(this);
        view.findViewById(R.id.btn_fav).setOnClickListener(this);

        // Builds shareUrl and shows the code as soon as the dialog opens, so getSharePic has a
        // link before any button is pressed.
        createQcCodeUrl();

    }

    private void UrlScanQcCode() {

        // 生成二维码
        int qrCodeSize = ConvertUtils.dp2px(250);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // The on-screen code is 250 dp square, with the launcher icon as its logo.
        Bitmap qrBitmap = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, qrCodeSize, logo);
        imageView_Qccode.setImageBitmap(qrBitmap);

    }

    private void createQcCodeUrl() {

        // The link ends with the stored user number, so each user's code points at their own
        // entry.
        shareUrl = "https://color.example/applysales?cusnum=" + StaticVariable.getUserNum();
        UrlScanQcCode();

    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {

        // This check runs before the button id is read, so it also stops the gallery save.
        if (!MyApp.mWxApi.isWXAppInstalled()) {
            ToastUtility.showShort("未安装微信，不能分享!");
            return;
        }

        // The poster is built for all three buttons, even though only the two share buttons send
        // it.
        Bitmap sharePic = getSharePic();
        if (sharePic == null) {
            ToastUtility.showShort("获取分享图片错误!");
            // Rebuilds the link so that pressing a button again has a chance to succeed.
            createQcCodeUrl();
            return;
        }

        String pageUrl;
        // A logged-in user gets their id appended to the mini program page path; otherwise the
        // bare page is opened.
        if (StaticVariable.getLoginState()) {
            pageUrl = "/pages/index/index?userId=" + StaticVariable.getUserId();
        } else {
            pageUrl = "/pages/index/index";
        }

        int id = view.getId();

        if (id == R.id.btn_wx) {

            ClassFun.getInstance().WXshareToMiniProgram(context, "MINI_PROGRAM_ID_PLACEHOLDER", pageUrl, shareUrl, "艺涂易客户", "艺涂易客户", sharePic);

        } else if (id == R.id.btn_time) {

            ClassFun.getInstance().WXsharePic(context, sharePic, "艺涂易客户", SendMessageToWX.Req.WXSceneTimeline);

        } else if (id == R.id.btn_fav) {

            // The saved copy is drawn at 960 dp, much larger than the 250 dp on-screen code.
            int qrCodeSize = ConvertUtils.dp2px(960);
            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
            Bitmap qrBitmap = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, qrCodeSize, logo);

            ImageUtil.saveImageToGallery(context, qrBitmap);

        }

        // Reached only after a button was handled; the early returns above leave the dialog open.
        this.dismiss();

    }

    private Bitmap getSharePic() {

        // A null or empty link returns null so onClick can report the error.
        if (Utility.isObjectNull(shareUrl)) {
            return null;
        }

        // generating qr code
        int qrCodeSize = ConvertUtils.dp2px(150);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        Bitmap qrPicBitmap  = ClassFun.getInstance().createQRCodeWithLogo(shareUrl, qrCodeSize, logo);

        Bitmap drawableBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.smartcolorshare);
        // The 150 dp code is placed onto the background image at the given offsets by ImageUtil,
        // giving the poster bitmap.
        Bitmap sharePicBitmap = ImageUtil.createWaterMaskLeftTop(context, drawableBitmap, qrPicBitmap, 618, 450);

        String qcTitleString = String.format("邀请人：%s", StaticVariable.getUserName());

        // The canvas draws straight onto the poster bitmap, so the text becomes part of the
        // returned picture.
        Canvas canvas = new Canvas(sharePicBitmap);
        Paint textPaint = new Paint();

        textPaint.setAntiAlias(true);  // 抗锯齿
        textPaint.setStrokeWidth(3);  // 画笔宽度
        textPaint.setColor(Color.BLUE);  // 画笔颜色
        textPaint.setTextSize(80);  // 字号

        canvas.drawText(qcTitleString, ConvertUtils.dp2px(618), ConvertUtils.dp2px(635), textPaint);
        // The phone line is drawn only when user info exists and holds a non-empty mobile;
        // otherwise the poster carries just the inviter line.
        if ((StaticVariable.getUserInfo() != null) && (!Utility.isObjectNull(StaticVariable.getUserInfo().getString("mobile")))) {
            qcTitleString = String.format("电话：%s", StaticVariable.getUserInfo().getString("mobile"));
            canvas.drawText(qcTitleString, ConvertUtils.dp2px(618), ConvertUtils.dp2px(662), textPaint);
        }

        return sharePicBitmap;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

}
