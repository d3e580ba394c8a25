/*
 * Shows a share dialog. newInstance packs the share fields into arguments, and onCreateDialog
 * inflates the layout and calls initView. initView reads the arguments back, decodes the share
 * image from its file path and draws a QR code of miniUrl with the launcher icon as logo. All
 * three share buttons go to onClick, which stops if WeChat is not installed. Otherwise it sends to
 * a chat, the timeline or favorites through ClassFun and then closes the dialog.
 */
package com.smart.android.smartcus.fragment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.blankj.utilcode.util.ConvertUtils;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class ShareAsMiniProgramFragment extends DialogFragment implements View.OnClickListener {
    private ImageView imageView_Qccode;
    /**
     * Captured in onAttach and passed to each WeChat share helper in onClick.
     */
    private Context context;
    private String miniPath;
    private String miniUrl;
    private String orgId;
    private String shareContent;
    /**
     * Decoded from the file path passed as imageUrl; BitmapFactory.decodeFile returns null when
     * the file cannot be decoded.
     */
    private Bitmap shareImage;
    private String shareTitle;
    private String shareUrl;
    private View view;

    public static ShareAsMiniProgramFragment newInstance(String shareUrl, String shareTitle, String shareContent,
                                                         String imgUrl, String miniPath, String miniUrl, String orgId) {
        // Values travel as fragment arguments, so they are restored with the fragment; the image
        // is passed as a file path rather than a Bitmap.
        Bundle args = new Bundle();
        ShareAsMiniProgramFragment fragment = new ShareAsMiniProgramFragment();
        args.putString("shareUrl", shareUrl);
        args.putString("shareTitle", shareTitle);
        args.putString("shareContent", shareContent);
        args.putString("imageUrl", imgUrl);
        args.putString("miniPath", miniPath);
        args.putString("miniUrl", miniUrl);
        args.putString("orgId", orgId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // initView looks up children on the inflated view field, so it must run after the inflate
        // call and before the dialog is created.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();

        view = inflater.inflate(R.layout.fragment_shareasqccode, null);

        builder.setView(view);
        //创建界面按钮操作
        initView();
        // Create the AlertDialog object and return it
        return builder.create();
    }

    private void initView() {
        shareUrl = getArguments().getString("shareUrl");
        shareTitle = getArguments().getString("shareTitle");
        shareContent = getArguments().getString("shareContent");
        shareImage = BitmapFactory.decodeFile(getArguments().getString("imageUrl"));
        miniPath = getArguments().getString("miniPath");
        miniUrl = getArguments().getString("miniUrl");
        orgId = getArguments().getString("orgId");

        TextView textTitle = view.findViewById(R.id.texttitle);
        textTitle.setText("扫描二维码查看内容，或直接微信分享");
        imageView_Qccode = view.findViewById(R.id.imageView_Qccode);

        view.findViewById(R.id.btn_close).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_wx).setOnClickListener(this);
        view.findViewById(R.id.btn_time).setOnClickListener(this);
        view.findViewById(R.id.btn_fav).setOnClickListener(this);
        //分享路径编码成二维码
        UrlScanQcCode();
    }

    //根据分享路径生成二维码
    private void UrlScanQcCode() {
        // The QR code is 250 dp converted to pixels for this device and encodes miniUrl, which
        // ScanColorDetailFragment fills with the color link.
        int width = ConvertUtils.dp2px(250);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        imageView_Qccode.setImageBitmap(ClassFun.getInstance().createQRCodeWithLogo(miniUrl, width, logo));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Every share button is blocked when WeChat is missing, and the dialog stays open in that
        // case because the return skips dismiss.
        if (!MyApp.mWxApi.isWXAppInstalled()) {
            ToastUtility.showShort("未安装微信，不能分享!");
            //程序没有安装
            return;
        }
        switch (v.getId()) {
            case R.id.btn_wx:
                //分享小程序，小程序的Path 、标题、图片
                if (Utility.isObjectNull(miniPath)) {
                    ClassFun.getInstance().WXsharePic(context, shareImage, shareContent, SendMessageToWX.Req.WXSceneSession);
                } else {
                    //路径不为空，则分享为小程序
                    ClassFun.getInstance().WXshareToMiniProgram(context, orgId, miniPath, shareUrl, shareTitle, shareContent, shareImage);
                }
                break;
            case R.id.btn_time:
                //朋友圈
                ClassFun.getInstance().WXsharePic(context, shareImage, shareContent, SendMessageToWX.Req.WXSceneTimeline);
                break;
            case R.id.btn_fav:
                ClassFun.getInstance().WXsharePic(context, shareImage, shareContent, SendMessageToWX.Req.WXSceneFavorite);
                break;
            default:
                break;
        }
        // Reached after any of the three share buttons, so the dialog closes once the share is
        // handed off.
        dismiss();
    }
}
