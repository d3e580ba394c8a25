/*
 * Builds a revenue screen with three swipeable pages: sales detail, customer payment detail and
 * total detail. A row of three buttons works as a segmented control over a ViewPager, and
 * activeSegment holds the selected index for both. Tapping a button selects its page. Swiping to a
 * page clicks the matching button and reloads that page's data. The sales and payment pages report
 * taps back through the two delegate methods, which open bill fragments through the main activity.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.TabAdapter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.view.OrderCustomerPayView;
import com.smart.android.smartcus.view.OrderCustomerTotalView;
import com.smart.android.smartcus.view.OrderIncomingView;

import java.util.ArrayList;
import java.util.List;

//收益管理
public class CusInComeFragment extends BaseFragment
        implements OrderCustomerPayView.IOrderClinetPaygDetegate, OrderIncomingView.IOrderIncomingDetegate {
    /**
     * Holds the three pages in fixed order: index 0 is sales, 1 is payment, 2 is total; the button
     * indices below must match this order.
     */
    private ViewPager vp;
    private Button toggleButtontotal, toggleButtonpay, toggleButtonincoming;
    /**
     * Index of the selected page, written both by the button click handler and by the pager's page
     * listener.
     */
    private int activeSegment;

    @Override
    protected int layoutId() {
        return R.layout.fragment_cusincome;
    }


    //查看用户付款明细
    @Override
    public void openClientPayBill(int billId) {
        // Called by the payment page with a bill id; this opens the cus pay bill fragment.
        getMainActivity().openCusPayBillFragment(billId);
    }

    //查看总销售额明细
    @Override
    public void openIncomingPayBill(int billId) {
        // Called by the sales page with a bill id; this opens the client pay bill fragment, a
        // different screen from the one in openClientPayBill.
        getMainActivity().openClientPayBillFragment(billId);
    }

    @Override
    protected void init() {
        setTitle("收益管理");
        enableLeftButton("返回", 0);
        //绑定控件
        initView();
        //加载视图
        loadTabViews();
        // Views must be bound before loadTabViews, which uses vp; setupSegmentedControl then marks
        // segment 0 to match the pager's first page.
        activeSegment=0;
        setupSegmentedControl();
    }



    private void initView() {
        vp = getView().findViewById(R.id.vp);
        toggleButtontotal = getView().findViewById(R.id.toggleButtontotal);
        toggleButtonpay = getView().findViewById(R.id.toggleButtonpay);
        toggleButtonincoming = getView().findViewById(R.id.toggleButtonincoming);

    }

    private void setupSegmentedControl() {
        // Style segmented controls
        refreshSegmentedButtonColors(toggleButtonincoming, true);
        // Initial styling highlights the sales button because the pager starts on page 0.
        refreshSegmentedButtonColors(toggleButtonpay, false);
        refreshSegmentedButtonColors(toggleButtontotal, false);


        // Make toggle buttons tappable
        View.OnClickListener clickHandler = view -> {
            // Each branch sets the index and highlights exactly one button; afterwards the pager
            // moves to that index.
            if (view == toggleButtonincoming) {
                activeSegment = 0;
                refreshSegmentedButtonColors(toggleButtonincoming, true);
                refreshSegmentedButtonColors(toggleButtonpay, false);
                refreshSegmentedButtonColors(toggleButtontotal, false);

            } else if (view == toggleButtonpay) {
                activeSegment = 1;
                refreshSegmentedButtonColors(toggleButtonincoming, false);
                refreshSegmentedButtonColors(toggleButtonpay, true);
                refreshSegmentedButtonColors(toggleButtontotal, false);

            } else if (view == toggleButtontotal) {
                activeSegment = 2;
                refreshSegmentedButtonColors(toggleButtonincoming, false);
                refreshSegmentedButtonColors(toggleButtonpay, false);
                refreshSegmentedButtonColors(toggleButtontotal, true);
            }

            // Show the selected page
            vp.setCurrentItem(activeSegment);
        };

        // All three buttons share one handler, which tells them apart by reference.
        toggleButtontotal.setOnClickListener(clickHandler);
        toggleButtonpay.setOnClickListener(clickHandler);
        toggleButtonincoming.setOnClickListener(clickHandler);
    }

    /**
     * Swaps the same two colors: selected means white text on blue, unselected means blue text on
     * white.
     */
    private void refreshSegmentedButtonColors(Button button, boolean selected) {
        if (selected) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));


        } else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * Creates the three page views, hands them to the adapter in index order and wires swipe
     * handling.
     */
    private void loadTabViews() {
        List<View> views = new ArrayList<>();
        //销售额明细
        final OrderIncomingView incomingView = new OrderIncomingView(context);
        // Only the sales page loads at creation, because the pager shows page 0 without firing
        // onPageSelected for it; the other two pages load when they are first selected.
        incomingView.loadData();
        incomingView.setDetegate(this);
        views.add(incomingView);
        //付款明细
        final OrderCustomerPayView payView = new OrderCustomerPayView(context);
        // Only the sales and payment pages get this fragment as their delegate; the total page has
        // none.
        payView.setDetegate(this);
        views.add(payView);
        //总额明细
        final OrderCustomerTotalView totalView = new OrderCustomerTotalView(context);
        views.add(totalView);

        final TabAdapter adapter = new TabAdapter(views);
        vp.setAdapter(adapter);

        // Allow swiping left and right through pages
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // When a swipe lands on a page, the matching button is clicked so its color and
                // the index update, and that page's data is reloaded each time it is selected. The
                // click then sets the pager to the page it is already on.
                activeSegment = position;
                switch (position) {
                    case 0:
                        toggleButtonincoming.performClick();
                        incomingView.loadData();
                        break;
                    case 1:
                        toggleButtonpay.performClick();
                        payView.loadData();
                        break;
                    case 2:
                        toggleButtontotal.performClick();
                        totalView.loadData();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }


        });
    }


}
