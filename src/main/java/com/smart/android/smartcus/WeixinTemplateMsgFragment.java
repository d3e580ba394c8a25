/*
 * A dialog that lets the user type a title and content for a WeChat template message or a push
 * notice. It shows the recipient's avatar and hands the text back through
 * onTemplateContentListener. Callers create it with newInstance so initView can read the recipient
 * map and the push flag from the arguments. They register a listener with
 * setTemplateContentListener; pressing send validates the text, calls the listener and dismisses.
 */
package com.smart.android.smartcus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;
import com.smart.android.smartcus.view.CircleImageView;

import java.util.Map;

public class WeixinTemplateMsgFragment extends DialogFragment {

    private View view;
    private EditText textTitle;
    private EditText textContent;
    private CircleImageView avtImageView;

    /**
     * Recipient data, stored into the arguments as a fastjson JSONObject (Serializable) and read
     * back as a raw Map.
     */
    private Map sendObj;
    private boolean isPushNotice;

    /**
     * Captured in onAttach, which runs before onCreateView, so initView can pass it to
     * AsyncImageLoader.
     */
    private Context context;
    private onTemplateContentListener mListener;

    public WeixinTemplateMsgFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the arguments in a Bundle so they are restored if the system re-creates the fragment
     * through the empty constructor.
     */
    public static WeixinTemplateMsgFragment newInstance(JSONObject json, boolean isPushNotice) {

        WeixinTemplateMsgFragment fragment = new WeixinTemplateMsgFragment();
        Bundle args = new Bundle();
        args.putSerializable("sendObj", json);
        args.putBoolean("isPushNotice", isPushNotice);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_weixin_template_msg, container, false);

        initView();

        return view;

    }

    private void initView() {
        // getArguments() is non-null only when the fragment was built by newInstance.
        sendObj = (Map) getArguments().getSerializable("sendObj");
        isPushNotice = getArguments().getBoolean("isPushNotice");

        avtImageView = (CircleImageView) view.findViewById(R.id.avtImageView);
        textTitle  = (EditText) view.findViewById(R.id.textTitle);
        textContent = (EditText) view.findViewById(R.id.textContent);


        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                WeixinTemplateMsgFragment.this.dismiss();
            }
        });

        view.findViewById(R.id.btn_send).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);

                btnSendMsg();
            }
        });

        String _avatar = Utility.myConvertToString(sendObj.get("avatar"));
        // Push notices read the avatar from "avatarUrl", other messages from "avatar"; when the
        // chosen value is empty, the placeholder image is shown instead.
        if (isPushNotice) {
            _avatar = Utility.myConvertToString(sendObj.get("avatarUrl"));
        }

        if (!Utility.isObjectNull(_avatar)) {
            //加载头像
            AsyncImageLoader asyncLoader = new AsyncImageLoader(context);
            // The bitmap arrives through the callback; on a null result the image view keeps
            // whatever it showed before.
            asyncLoader.downloadImage(_avatar, 0, false, (imageBitmap, index) -> {
                if (imageBitmap != null) {
                    avtImageView.setImageBitmap(imageBitmap);
                }
            });
        } else {
            avtImageView.setImageResource(R.mipmap.noperson);
        }
    }

    /**
     * Checks run in order and stop at the first failure with a toast. Empty title comes first,
     * then empty content, then the lengths.
     */
    private void btnSendMsg() {
        if (textTitle.getText().length() == 0) {
            ToastUtility.showLong("请输入标题");
            return;
        }

        if (textContent.getText().length() == 0) {
            ToastUtility.showLong("请输入信息内容");
            return;
        }

        // Only template messages, not push notices, cap title and content at 10 characters each;
        // 11 characters shows the toast and keeps the dialog open.
        if (!isPushNotice) {
            if (textTitle.getText().length() > 10) {
                ToastUtility.showLong("标题不能大于10个字");
                return;
            }

            if (textContent.getText().length() > 10) {
                ToastUtility.showLong("信息内容不能大于10个字");
                return;
            }
        }

        //回调标题和内容
        if (mListener != null)
            mListener.templateContent(textTitle.getText().toString(), textContent.getText().toString());
        // Dismisses even when no listener is set, so the text is then discarded.
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {//分离时监听器置为null
        super.onDetach();
        mListener = null;
    }

    // 定义一个调用的接口
    public interface onTemplateContentListener {
        void templateContent(String title, String content);
    }

    public void setTemplateContentListener(onTemplateContentListener templateContentListener){
        mListener = templateContentListener;
    }


}
