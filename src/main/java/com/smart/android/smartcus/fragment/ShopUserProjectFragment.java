/*
 * A dialog for editing a shop user's project type, area and address. newInstance stores the user
 * JSON in the arguments; onCreateView inflates the layout, and initView reads the JSON back, fills
 * the fields and loads the avatar. Save validates the three fields, writes them into that JSON and
 * hands it to the listener set through setOnProjectSetListener before dismissing; cancel only
 * hides the keyboard and dismisses.
 */
package com.smart.android.smartcus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.KeyboardUtils;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;
import com.smart.android.smartcus.view.CircleImageView;

public class ShopUserProjectFragment extends DialogFragment {

    private View view;
    private CircleImageView avtImageView;
    private EditText textproject;
    private EditText textarea;
    private EditText textaddress;

    private JSONObject shopUser;
    /**
     * Cleared in onDetach. If no listener is set, save still writes the fields into shopUser and
     * closes the dialog.
     */
    private onProjectSetListener mListener;
    /**
     * Set in onAttach, which runs before onCreateView, so the image loader in initView receives
     * it.
     */
    private Context context;

    //If you want some parameter when create this fragment,you call method like this
    public static ShopUserProjectFragment newInstance(JSONObject obj) {
        ShopUserProjectFragment fragment = new ShopUserProjectFragment();
        Bundle args = new Bundle();
        // Stored under the key shopUser, which initView reads back with getSerializable.
        args.putSerializable("shopUser",obj);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_shopuser_project, container, false);
        initView();
        return view;
    }

    private void initView(){
        shopUser=(JSONObject)getArguments().getSerializable("shopUser");
        avtImageView=(CircleImageView)view.findViewById(R.id.avtImageView) ;
        textproject=(EditText) view.findViewById(R.id.textproject);
        textarea=(EditText) view.findViewById(R.id.textarea);
        textaddress=(EditText) view.findViewById(R.id.textaddress);

        textproject.setText(shopUser.getString("project"));
        textaddress.setText(shopUser.getString("address"));
        // An area of 0 leaves the field empty; any other value shows as the number, e.g. 85 shows
        // "85".
        textarea.setText(String.format("%s",(shopUser.getIntValue("area")==0)?"":shopUser.getIntValue("area")));

        view.findViewById(R.id.btn_cancel).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                dismiss();
            }
        });
        view.findViewById(R.id.btn_save).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                KeyboardUtils.hideSoftInput(v);
                btnSave();
            }
        });

        //显示头像
        String url=Utility.myConvertToString(shopUser.get("avatar"));
        // A non-empty avatar URL is downloaded asynchronously and applied only when the bitmap is
        // non-null; an empty URL shows the noperson placeholder.
        if(!Utility.isObjectNull(url)) {
            AsyncImageLoader loader = new AsyncImageLoader(context);
            loader.downloadImage(url, 0, false, (bitmap, index) -> {
                if (bitmap != null) {
                    avtImageView.setImageBitmap(bitmap);
                }
            });
        }else{
            avtImageView.setImageResource(R.mipmap.noperson);
        }
    }
    private void btnSave(){
        // The checks run in order project, area, address; the first failing check shows a toast
        // and returns, so shopUser stays unchanged.
        if(textproject.getText().length()==0){
            ToastUtility.showLong("\u8bf7\u8f93\u5165\u9879\u76ee\u6237\u578b");
            return;
        }

        if(textarea.getText().length()==0){
            ToastUtility.showLong("\u8bf7\u8f93\u5165\u9879\u76ee\u9762\u79ef");
            return;
        }else if(!Utility.myIsNumberic(textarea.getText().toString())){
            ToastUtility.showLong("\u9879\u76ee\u9762\u79ef\u53ea\u80fd\u662f\u6570\u5b57!");
            return;
        }

        if(textaddress.getText().length()==0){
            ToastUtility.showLong("\u8bf7\u8f93\u5165\u9879\u76ee\u5730\u5740");
            return;
        }

        // Decimal input is truncated to an int, e.g. "85.7" is stored as 85.
        int area = Double.valueOf(textarea.getText().toString()).intValue();
        shopUser.put("project",textproject.getText().toString());
        shopUser.put("area",area);
        shopUser.put("address",textaddress.getText().toString());
        // The listener receives the same shopUser object, with project, area and address
        // overwritten.
        if (mListener != null) mListener.templateContent(shopUser);
        dismiss();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    public void setOnProjectSetListener(onProjectSetListener listener) {
        this.mListener=listener;
    }

    public interface onProjectSetListener {
        /**
         * 传递修改后的业主项目信息
         * @param text
         */
        void templateContent(JSONObject text);
    }

}
