/*
 * Renders one colour case of up to five colours and reports taps on its rows to a delegate.
 * initView wires the click listeners and looks up the text views once. loadData then fills the
 * title and each row from the hex1 to hex5 keys of the stored JSON object, showing the hex string,
 * its String2Rgb text and a swatch colored by String2Color. Rows one and two are always filled,
 * while rows three to five are hidden when their key is absent or its value counts as null for
 * Utility.isObjectNull. Tapping a row sends that row's hex string to openColorDetail, and the
 * gradient button sends the whole case to openGradient.
 */
package com.smart.android.smartcus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.Utility;

public class ColoursCaseItemView extends LinearLayout {
    private Context context;
    /**
     * The last object passed to loadData. The click listeners read it when tapped, so they act on
     * the most recent case.
     */
    private JSONObject caseItem;
    private TextView textcase_name,
            texthex1, texthex1rgb, texthexcolor1,
            texthex2, texthex2rgb, texthexcolor2,
            texthex3, texthex3rgb, texthexcolor3,
            texthex4, texthex4rgb, texthexcolor4,
            texthex5, texthex5rgb, texthexcolor5;

    /**
     * Callbacks for row taps and the gradient button. The host sets them through setDetegate, and
     * every listener skips the call while no delegate is set.
     */
    public interface IItemClickedDetegate {
        void openColorDetail(String srgb);
        void openGradient(JSONObject itemObj);
    }

    private IItemClickedDetegate detegate;

    public ColoursCaseItemView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.layout_colourscase_item, this);
        initView();
    }

    public ColoursCaseItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        inflate(context, R.layout.layout_colourscase_item, this);
        initView();
    }

    public ColoursCaseItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        inflate(context, R.layout.layout_colourscase_item, this);
        initView();
    }

    public ColoursCaseItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        inflate(context, R.layout.layout_colourscase_item, this);
        initView();
    }

    private void initView() {
        // The listeners look up caseItem only when clicked, so they can be registered here before
        // any data exists.
        findViewById(R.id.btn_gradient).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(detegate!=null)
                    detegate.openGradient(caseItem);
            }
        });
        // Each row listener passes the raw string for its own key; for example, row 3 sends the
        // value stored under hex3.
        findViewById(R.id.line1).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null)
                    detegate.openColorDetail(caseItem.getString("hex1"));
            }
        });
        findViewById(R.id.line2).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null)
                    detegate.openColorDetail(caseItem.getString("hex2"));
            }
        });
        findViewById(R.id.line3).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null)
                    detegate.openColorDetail(caseItem.getString("hex3"));
            }
        });
        findViewById(R.id.line4).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null)
                    detegate.openColorDetail(caseItem.getString("hex4"));
            }
        });
        findViewById(R.id.line5).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (detegate != null)
                    detegate.openColorDetail(caseItem.getString("hex5"));
            }
        });
        // The text views are looked up once here and reused by every loadData call.
        textcase_name=(TextView)findViewById(R.id.textcase_name);
        texthex1 = (TextView) findViewById(R.id.texthex1);
        texthex1rgb = (TextView) findViewById(R.id.texthex1rgb);
        texthexcolor1 = (TextView) findViewById(R.id.texthexcolor1);
        texthex2 = (TextView) findViewById(R.id.texthex2);
        texthex2rgb = (TextView) findViewById(R.id.texthex2rgb);
        texthexcolor2 = (TextView) findViewById(R.id.texthexcolor2);

        texthex3 = (TextView) findViewById(R.id.texthex3);
        texthex3rgb = (TextView) findViewById(R.id.texthex3rgb);
        texthexcolor3 = (TextView) findViewById(R.id.texthexcolor3);

        texthex4 = (TextView) findViewById(R.id.texthex4);
        texthex4rgb = (TextView) findViewById(R.id.texthex4rgb);
        texthexcolor4 = (TextView) findViewById(R.id.texthexcolor4);

        texthex5 = (TextView) findViewById(R.id.texthex5);
        texthex5rgb = (TextView) findViewById(R.id.texthex5rgb);
        texthexcolor5 = (TextView) findViewById(R.id.texthexcolor5);
    }

    /**
     * isLocal selects the title key: case_name when true, name when false. This lets the same view
     * render both object shapes.
     */
    public void loadData(JSONObject itemObj, boolean isLocal) {
        this.caseItem = itemObj;
        String strname="name";
        if(isLocal)
            strname="case_name";

        // The first colour tints the title text as well as the first swatch.
        int color = ColorSpaceHelper.getInstance().String2Color(this.caseItem.getString("hex1"));
        textcase_name.setTextColor(color);
        textcase_name.setText(this.caseItem.getString(strname));
        texthexcolor1.setBackgroundColor(color);
        texthex1.setText(this.caseItem.getString("hex1"));
        texthex1rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(this.caseItem.getString("hex1")).toString());

        // Rows one and two have no presence check, so the case is expected to carry hex1 and hex2.
        color = ColorSpaceHelper.getInstance().String2Color(this.caseItem.getString("hex2"));
        texthexcolor2.setBackgroundColor(color);
        texthex2.setText(this.caseItem.getString("hex2"));
        texthex2rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(this.caseItem.getString("hex2")).toString());

        // An optional row needs its key present and a non-null value; otherwise it is set GONE.
        // Visibility is set in both branches, so a view that showed a third colour for an earlier
        // case hides that row for a case without one.
        if(this.caseItem.containsKey("hex3")&&!Utility.isObjectNull(this.caseItem.getString("hex3"))) {
            findViewById(R.id.line3).setVisibility(VISIBLE);
            color = ColorSpaceHelper.getInstance().String2Color(this.caseItem.getString("hex3"));
            texthexcolor3.setBackgroundColor(color);
            texthex3.setText(this.caseItem.getString("hex3"));
            texthex3rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(this.caseItem.getString("hex3")).toString());
        } else {
            findViewById(R.id.line3).setVisibility(GONE);
        }

        // Same rule for the fourth colour. A GONE row takes no space and cannot be tapped, so its
        // listener never fires.
        if(this.caseItem.containsKey("hex4")&&!Utility.isObjectNull(this.caseItem.getString("hex4"))) {
            findViewById(R.id.line4).setVisibility(VISIBLE);
            color = ColorSpaceHelper.getInstance().String2Color(this.caseItem.getString("hex4"));
            texthexcolor4.setBackgroundColor(color);
            texthex4.setText(this.caseItem.getString("hex4"));
            texthex4rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(this.caseItem.getString("hex4")).toString());
        } else {
            findViewById(R.id.line4).setVisibility(GONE);
        }

        // Same rule for the fifth colour. The shared color variable is reassigned per row before
        // each use.
        if(this.caseItem.containsKey("hex5")&&!Utility.isObjectNull(this.caseItem.getString("hex5"))) {
            findViewById(R.id.line5).setVisibility(VISIBLE);
            color = ColorSpaceHelper.getInstance().String2Color(this.caseItem.getString("hex5"));
            texthexcolor5.setBackgroundColor(color);
            texthex5.setText(this.caseItem.getString("hex5"));
            texthex5rgb.setText(ColorSpaceHelper.getInstance().String2Rgb(this.caseItem.getString("hex5")).toString());
        } else {
            findViewById(R.id.line5).setVisibility(GONE);
        }
    }

    /**
     * Replaces any earlier delegate. Passing null makes every tap a no-op.
     */
    public void setDetegate(IItemClickedDetegate detegate) {
        this.detegate = detegate;
    }
}
