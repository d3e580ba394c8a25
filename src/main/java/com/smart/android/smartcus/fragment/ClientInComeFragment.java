/*
 * Shows income management for one client as a two-page ViewPager, with payment records on page 0
 * and totals on page 1. Two segmented buttons mirror the pages. A button click moves the pager,
 * and a page swipe clicks the matching button, so the highlight, activeSegment and the shown page
 * stay in step. The right nav button opens settlement, and the payment view's delegate call opens
 * the pay bill screen, both through the main activity.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.TabAdapter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.view.OrderClientPayView;
import com.smart.android.smartcus.view.OrderClientTotalView;

import java.util.ArrayList;
import java.util.List;

public class ClientInComeFragment extends BaseFragment implements OrderClientPayView.IOrderClinetPaygDetegate
{
    private JSONObject client;
    private ViewPager vp;
    private Button toggleButtontotal,toggleButtonpay;
    private int activeSegment;

    @Override
    protected int layoutId() {
        return R.layout.fragment_client_income;
    }

    /**
     * Must be called before init, since the same client object goes to both tab views and to the
     * settlement screen.
     */
    public void setArgs(JSONObject client){
        this.client = client;
    }
    /**
     * loadTabViews runs before setupSegmentedControl. The initial highlight on the pay button
     * matches page 0, which the pager shows first.
     */
    @Override
    protected void init() {
        setTitle("收益管理");
        enableLeftButton("返回", 0);
        enableRightButton("结算", 0);
        initView();
        loadTabViews();
        activeSegment = 0;
        setupSegmentedControl();
    }

    @Override
    protected void navRightClicked() {
        getMainActivity().openClientSettementFragment(client);
    }

    private void initView(){
        vp = (ViewPager) getView().findViewById(R.id.vp);
        toggleButtontotal = (Button) getView().findViewById(R.id.toggleButtontotal);
        toggleButtonpay = (Button) getView().findViewById(R.id.toggleButtonpay);
    }

    private void setupSegmentedControl() {
        refreshSegmentedButtonColors(toggleButtonpay, true);
        refreshSegmentedButtonColors(toggleButtontotal, false);

        // Sets activeSegment from the tapped button and shows that page. 0 is pay and 1 is total,
        // matching the order the views are added in loadTabViews.
        View.OnClickListener buttonListener = v -> {
            if (v == toggleButtonpay) {
                activeSegment = 0;
                refreshSegmentedButtonColors(toggleButtonpay, true);
                refreshSegmentedButtonColors(toggleButtontotal, false);
            } else if (v == toggleButtontotal) {
                activeSegment = 1;
                refreshSegmentedButtonColors(toggleButtonpay, false);
                refreshSegmentedButtonColors(toggleButtontotal, true);
            }
            vp.setCurrentItem(activeSegment);
        };

        toggleButtontotal.setOnClickListener(buttonListener);
        toggleButtonpay.setOnClickListener(buttonListener);
    }

    private void refreshSegmentedButtonColors(Button button, boolean isSelected) {
        if (isSelected) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * Only the pay view loads at creation. The totals view first loads when page 1 is selected,
     * and each page selection reloads the page being shown.
     */
    private void loadTabViews() {
        List<View> tabViewList = new ArrayList<>();
        OrderClientPayView pay = new OrderClientPayView(context);
        pay.loadData(client);
        pay.setDetegate(this);
        tabViewList.add(pay);

        OrderClientTotalView total = new OrderClientTotalView(context);
        tabViewList.add(total);

        TabAdapter adapter = new TabAdapter(tabViewList);
        vp.setAdapter(adapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                activeSegment = position;
                switch (position) {
                    case 0:
                        // Clicking the button here reuses its listener to update the highlight,
                        // which also calls setCurrentItem on the page already shown.
                        toggleButtonpay.performClick();
                        pay.loadData(client);
                        break;
                    case 1:
                        toggleButtontotal.performClick();
                        total.loadData(client);
                        break;
                }
            }

            @Override public void onPageScrollStateChanged(int state) { }
        });
    }

    /**
     * The pay view calls this through the delegate set in loadTabViews; mode is passed through
     * unchanged.
     */
    @Override
    public void openClientPayBill(int mode) {
        getMainActivity().openClientPayBillFragment(mode);
    }
}
