/*
 * Shows one record's pending request and whether the owner has subscribed to messages. Every
 * constructor first inflates the request layout into this LinearLayout and then calls initView,
 * which binds the two text lines and the reply button. LoadData fills the text lines from a
 * record. The button forwards taps, filtered through NoDoubleClickListener, to the delegate given
 * to setDetegate.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.Utility;

/**
 * A home-owner's pending request (pushmessage) and whether the owner subscribed to WeChat
 * messages; the reply button asks the delegate to reply.
 */
public class ShopUserReqView extends LinearLayout {

    private TextView textpushmessage;
    private TextView textsubscribe;
    /**
     * Null until setDetegate is called, and reply taps are ignored while it stays null.
     */
    private onTemplateContentDetegate detegate;

    public interface onTemplateContentDetegate {
        void replyToClient();
    }

    public void setDetegate(onTemplateContentDetegate detegate) {
        this.detegate = detegate;
    }

    public ShopUserReqView(Context context) {
        super(context);
        inflate(context, R.layout.layout_shopuser_req, this);
        initView();
    }

    public ShopUserReqView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.layout_shopuser_req, this);
        initView();
    }

    public ShopUserReqView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_shopuser_req, this);
        initView();
    }

    public ShopUserReqView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, R.layout.layout_shopuser_req, this);
        initView();
    }

    /**
     * Must run after inflate, because before that the ids are not found: findViewById returns null
     * and setting the click listener on it would throw.
     */
    private void initView() {
        textpushmessage = findViewById(R.id.textpushmessage);
        textsubscribe = findViewById(R.id.textsubscribe);
        findViewById(R.id.btn_reply).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null)
                    detegate.replyToClient();
            }
        });
    }

    //绑定数据
    public void LoadData(JSONObject shopUser) {
        // LoadData expects a non-null record. An empty or missing pushmessage shows the
        // placeholder text, and any other value is shown as it is.
        if (Utility.isObjectNull(shopUser.getString("pushmessage"))) {
            textpushmessage.setText("暂无待回复的请求");
        } else {
            textpushmessage.setText(shopUser.getString("pushmessage"));
        }
        // Only whether weixin_formid is present matters. Its value is never displayed, only mapped
        // to the subscribed or not-subscribed text.
        if (Utility.isObjectNull(shopUser.getString("weixin_formid"))) {
            textsubscribe.setText("业主没有订阅微信消息");
        } else {
            textsubscribe.setText("业主已订阅微信消息");
        }
    }
}
