/*
 * Shows one owner feedback record in a dialog. The list screen builds it through newInstance,
 * which stores a fastjson JSONObject in the arguments bundle. onCreateView inflates the layout and
 * calls initView, which reads that object back and fills the text fields, turning the numeric type
 * and the source code into display labels. The reply time, replier and reply message rows are made
 * visible only when the record's status is above zero. A reply listener can be set by the caller
 * and is cleared on detach.
 */
package com.smart.android.smartcus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.TimeUtil;

/**
 * 业主反馈明细
 */
public class ShopUserFeedbackFragment extends DialogFragment
{

    private View view;

    private onReplayShoperUserListener mListener;

    /**
     * The record goes into the Bundle as a Serializable, so it survives fragment recreation;
     * initView casts it back from the same "feedback" key.
     */
    public static ShopUserFeedbackFragment newInstance(JSONObject feedback) {
        ShopUserFeedbackFragment fragment = new ShopUserFeedbackFragment();
        Bundle args = new Bundle();
        args.putSerializable("feedback",feedback);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because initView looks up every child from it;
        // attachToRoot is false because the framework attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_shopuser_feedback, container, false);
        initView();
        return view;
    }

    private void initView()
    {
        // Precondition: the fragment must be created through newInstance, or getArguments returns
        // null and this line throws.
        JSONObject feedback = (JSONObject) this.getArguments().getSerializable("feedback");

        TextView textreply = view.findViewById(R.id.textreply);
        TextView textname = view.findViewById(R.id.textname);
        TextView textmobile = view.findViewById(R.id.textmobile);
        TextView texttype = view.findViewById(R.id.texttype);
        TextView textsource = view.findViewById(R.id.textsource);
        TextView textcontent = view.findViewById(R.id.textcontent);
        TextView textreplaytime = view.findViewById(R.id.textreplaytime);
        TextView textreplyman = view.findViewById(R.id.textreplyman);

        textname.setText(feedback.getString("user_name"));
        // getIntValue yields 0 for a missing key, so a record without feed_Type is labelled as
        // type 0.
        texttype.setText(feedbackType(feedback.getIntValue("feed_Type")));
        textmobile.setText(feedback.getString("mobile"));
        textsource.setText(feedbackSource(feedback.getString("source")));
        textcontent.setText(feedback.getString("content"));
        // Filled even for unanswered records (a missing replytime reads as 0); the row stays out
        // of view unless status is positive.
        textreplaytime.setText(TimeUtil.getTimeStr(feedback.getLongValue("replytime")));
        textreplyman.setText(feedback.getString("replyman"));

        int replystatus = feedback.getIntValue("status");
        // Status 0 or a missing status (read as 0) leaves the three reply rows as the layout
        // defines them; any positive value fills the reply text and shows them.
        if(replystatus > 0)
        {
            textreply.setText(feedback.getString("replymsg"));

            view.findViewById(R.id.linetime).setVisibility(View.VISIBLE);
            view.findViewById(R.id.lineman).setVisibility(View.VISIBLE);
            view.findViewById(R.id.linereply).setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The keyboard is hidden before dismissing.
                KeyboardUtils.hideSoftInput(v);
                dismiss();
            }
        });
    }

    /**
     * Maps the stored type code to a label, e.g. 4 hits case 4; any value outside 0–5, such as 9
     * or -1, keeps the default label.
     */
    private String feedbackType(int type)
    {
        String showTypeName = "其他";
        switch (type)
        {
            case 0:
                showTypeName = "商品相关";
                break;
            case 1:
                showTypeName = "物流状况";
                break;
            case 2:
                showTypeName = "客户服务";
                break;
            case 3:
                showTypeName = "优惠活动";
                break;
            case 4:
                showTypeName = "功能异常";
                break;
            case 5:
                showTypeName = "产品建议";
                break;
        }
        return showTypeName;
    }

    private String feedbackSource(String source)
    {
        String sourceName = "未知";
        // Comparing from the literal side means a null source falls through to the default label
        // instead of throwing.
        if("scheme".equals(source))
        {
            sourceName = "家居装修设计";
        }
        else if("shop".equals(source))
        {
            sourceName = "涂料超市";
        }
        else if("color".equals(source))
        {
            sourceName = "智能配色";
        }
        return sourceName;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach stops the dialog holding the caller; a listener must be
        // set again if the dialog is reused.
        mListener = null;
    }

    public void setOnReplayShoperUserListener(onReplayShoperUserListener listener)
    {
        mListener = listener;
    }


    public interface onReplayShoperUserListener
    {
        public void replyShopUser(JSONObject obj);
    }

}
