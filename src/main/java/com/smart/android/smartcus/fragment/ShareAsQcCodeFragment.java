/*
 * A dialog that encodes a share URL as a QR code and offers three WeChat share targets.
 * newInstance puts all inputs in the argument Bundle. onCreateDialog inflates the layout, and
 * initView reads the inputs back, loads the thumbnail, wires the buttons and draws the code.
 * Pressing a share button checks that WeChat is installed and picks the scene from the button. It
 * then hands title, text, URL and thumbnail to ClassFun.WXshareWebUrl and closes the dialog.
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
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

/**
 * Shows the share link as a QR code and shares it to WeChat as a web page; the thumbnail is the
 * image at imageUrl (a local file), or the app icon without one.
 */
public class ShareAsQcCodeFragment extends DialogFragment implements View.OnClickListener {
    private ImageView imageView_Qccode;
    private Context context;
    private String shareUrl;
    private String shareTitle;
    private String shareContent;
    /**
     * The thumbnail for the WeChat message; after initView it is never null because of the icon
     * fallback.
     */
    private Bitmap shareImage;
    private View view;

    /**
     * The inputs go in a Bundle so the dialog can be rebuilt from them; imgUrl may be null.
     */
    public static ShareAsQcCodeFragment newInstance(String shareUrl, String shareTitle, String shareContent,
                                                    String imgUrl, String tips) {
        Bundle args = new Bundle();
        ShareAsQcCodeFragment fragment = new ShareAsQcCodeFragment();
        args.putString("shareUrl", shareUrl);
        args.putString("shareTitle", shareTitle);
        args.putString("shareContent", shareContent);
        args.putString("imageUrl", imgUrl);
        args.putString("tips", tips);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // view must be set before initView, which finds every widget in it.
        view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_shareasqccode, null);
        builder.setView(view);
        initView();
        return builder.create();
    }

    private void initView() {
        shareUrl = getArguments().getString("shareUrl");
        shareTitle = getArguments().getString("shareTitle");
        shareContent = getArguments().getString("shareContent");
        String imageUrl = getArguments().getString("imageUrl");
        // decodeFile returns null for a missing or undecodable file, which falls back to the
        // launcher icon just as a null path does.
        shareImage = imageUrl == null ? null : BitmapFactory.decodeFile(imageUrl);
        if (shareImage == null) {
            shareImage = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        TextView textTitle = view.findViewById(R.id.texttitle);
        textTitle.setText(getArguments().getString("tips"));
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
        int width = ConvertUtils.dp2px(250);
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        imageView_Qccode.setImageBitmap(ClassFun.getInstance().createQRCodeWithLogo(shareUrl, width, logo));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the share call in onClick.
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Without WeChat nothing is sent and the dialog stays open.
        if (!MyApp.mWxApi.isWXAppInstalled()) {
            ToastUtility.showShort("未安装微信，不能分享!");
            return;
        }
        int scene;
        // btn_time shares to the timeline and btn_fav to favourites; btn_wx, like any other view,
        // shares to a chat.
        switch (v.getId()) {
            case R.id.btn_time:
                scene = SendMessageToWX.Req.WXSceneTimeline;
                break;
            case R.id.btn_fav:
                scene = SendMessageToWX.Req.WXSceneFavorite;
                break;
            default:
                scene = SendMessageToWX.Req.WXSceneSession;
                break;
        }
        ClassFun.getInstance().WXshareWebUrl(context, shareTitle, shareContent, shareUrl, shareImage, scene);
        // Closes straight after the request is handed over.
        dismiss();
    }
}
