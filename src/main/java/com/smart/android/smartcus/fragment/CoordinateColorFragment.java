/*
 * Shows five color-harmony views for one ColorCard in a ViewPager, switched by a row of five
 * segment buttons. Page index and button are kept in step both ways. A tap sets activeSegment,
 * recolors the buttons and moves the pager. A swipe's onPageSelected performs a click on the
 * matching button, so the same listener recolors them. Each page's CoordinateView reports back
 * through two delegate methods, either to start a color scan from a tapped color or to close this
 * fragment.
 */
package com.smart.android.smartcus.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.activity.CoordinateHelpActivity;
import com.smart.android.smartcus.adapters.TabAdapter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.view.CoordinateView;

import java.util.ArrayList;
import java.util.List;

public class CoordinateColorFragment  extends BaseFragment implements CoordinateView.IColorClickedDetegate {
    public interface CoordinateColorFragmentDelegate {
        void closeModalFragment(Fragment frag, boolean isReload);
        void openColorDetail(JSONObject item, ColorCard c);
        void openScanColorFragment(ColorCard card);
    }

    /**
     * Index 0–4 of the selected page and button; both the button listener and onPageSelected set
     * it.
     */
    private int activeSegment;
    private ViewPager vp;
    /**
     * Card whose colors all five pages show; it reaches the pages only when loadTabViews runs.
     */
    private ColorCard card;
    private Button buttonCon, buttonTriad, buttonAnalagou, buttonMono, buttonRectangle;

    @Override
    protected int layoutId() {
        return R.layout.fragment_coordinatecolor;
    }

    /**
     * loadTabViews needs the pager found by initView, and setupSegmentedControl needs the buttons,
     * so this order must hold; setupSegmentedControl starts with the first button highlighted,
     * which matches page 0.
     */
    @Override
    protected void init() {
        setTitle("协调色");
        enableLeftButton("返回", 0);
        initView();
        loadTabViews();
        activeSegment = 0;
        setupSegmentedControl();
    }

    private void setupSegmentedControl() {
        refreshSegmentedButtonColors(buttonCon, true);
        refreshSegmentedButtonColors(buttonTriad, false);
        refreshSegmentedButtonColors(buttonAnalagou, false);
        refreshSegmentedButtonColors(buttonMono, false);
        refreshSegmentedButtonColors(buttonRectangle, false);
        // One shared listener tells the buttons apart by reference; each branch highlights exactly
        // one button, unhighlights the other four, and then moves the pager to the chosen index.
        View.OnClickListener buttonClickListener = v -> {
            if (v == buttonCon) {
                activeSegment = 0;
                refreshSegmentedButtonColors(buttonCon, true);
                refreshSegmentedButtonColors(buttonTriad, false);
                refreshSegmentedButtonColors(buttonAnalagou, false);
                refreshSegmentedButtonColors(buttonMono, false);
                refreshSegmentedButtonColors(buttonRectangle, false);
            } else if (v == buttonTriad) {
                activeSegment = 1;
                refreshSegmentedButtonColors(buttonCon, false);
                refreshSegmentedButtonColors(buttonTriad, true);
                refreshSegmentedButtonColors(buttonAnalagou, false);
                refreshSegmentedButtonColors(buttonMono, false);
                refreshSegmentedButtonColors(buttonRectangle, false);
            } else if (v == buttonAnalagou) {
                activeSegment = 2;
                refreshSegmentedButtonColors(buttonCon, false);
                refreshSegmentedButtonColors(buttonTriad, false);
                refreshSegmentedButtonColors(buttonAnalagou, true);
                refreshSegmentedButtonColors(buttonMono, false);
                refreshSegmentedButtonColors(buttonRectangle, false);
            } else if (v == buttonMono) {
                activeSegment = 3;
                refreshSegmentedButtonColors(buttonCon, false);
                refreshSegmentedButtonColors(buttonTriad, false);
                refreshSegmentedButtonColors(buttonAnalagou, false);
                refreshSegmentedButtonColors(buttonMono, true);
                refreshSegmentedButtonColors(buttonRectangle, false);
            } else if (v == buttonRectangle) {
                activeSegment = 4;
                refreshSegmentedButtonColors(buttonCon, false);
                refreshSegmentedButtonColors(buttonTriad, false);
                refreshSegmentedButtonColors(buttonAnalagou, false);
                refreshSegmentedButtonColors(buttonMono, false);
                refreshSegmentedButtonColors(buttonRectangle, true);
            }
            // When a swipe's performClick triggers this, the target is the page already shown, so
            // tapping and swiping end in the same state.
            vp.setCurrentItem(activeSegment);
        };
        buttonCon.setOnClickListener(buttonClickListener);
        buttonTriad.setOnClickListener(buttonClickListener);
        buttonAnalagou.setOnClickListener(buttonClickListener);
        buttonMono.setOnClickListener(buttonClickListener);
        buttonRectangle.setOnClickListener(buttonClickListener);
    }

    /**
     * Selected buttons get white text on blue, and unselected ones get blue text on white.
     */
    private void refreshSegmentedButtonColors(Button button, boolean flag) {
        if (flag) {
            button.setTextColor(ColorUtils.getColor(R.color.white));
            button.setBackgroundColor(ColorUtils.getColor(R.color.material_blue));
        } else {
            button.setTextColor(ColorUtils.getColor(R.color.material_blue));
            button.setBackgroundColor(ColorUtils.getColor(R.color.white));
        }
    }

    /**
     * Must be called before init, because loadTabViews passes the card to each page when it
     * creates them, and a later call does not reach the existing pages.
     */
    public void setArgs(ColorCard c) {
        card = c;
    }

    private void initView() {
        vp = getView().findViewById(R.id.vp);
        buttonCon = getView().findViewById(R.id.toggleButtonCon);
        buttonTriad = getView().findViewById(R.id.toggleButtonTril);
        buttonAnalagou = getView().findViewById(R.id.toggleButtonRect);
        buttonMono = getView().findViewById(R.id.toggleButtonSimi);
        buttonRectangle = getView().findViewById(R.id.toggleButtonRectangle);
        // The help button opens the coordinate help activity as a separate screen.
        getView().findViewById(R.id.btn_help).setOnClickListener(v -> startActivity(new Intent(context, CoordinateHelpActivity.class)));
    }

    private void loadTabViews() {
        List<View> viewList = new ArrayList<>();
        // Page order must match the button indices 0–4, because setCurrentItem and onPageSelected
        // use the same index. Each view gets its index and the card through setCard, and reports
        // clicks to this fragment as its delegate.
        CoordinateView view1 = new CoordinateView(context);
        view1.setDetegate(this);
        view1.setCard(0, card);
        viewList.add(view1);

        CoordinateView view2 = new CoordinateView(context);
        view2.setDetegate(this);
        view2.setCard(1, card);
        viewList.add(view2);

        CoordinateView view3 = new CoordinateView(context);
        view3.setDetegate(this);
        view3.setCard(2, card);
        viewList.add(view3);

        CoordinateView view4 = new CoordinateView(context);
        view4.setDetegate(this);
        view4.setCard(3, card);
        viewList.add(view4);

        CoordinateView view5 = new CoordinateView(context);
        view5.setDetegate(this);
        view5.setCard(4, card);
        viewList.add(view5);

        TabAdapter tabAdapter = new TabAdapter(viewList);
        vp.setAdapter(tabAdapter);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int tag) {
                // Assigned here and again by the clicked button's listener; performClick is used
                // so the button colors are updated by the same code that a tap runs.
                CoordinateColorFragment.this.activeSegment = tag;
                switch (tag) {
                    case 0:
                        buttonCon.performClick();
                        break;
                    case 1:
                        buttonTriad.performClick();
                        break;
                    case 2:
                        buttonAnalagou.performClick();
                        break;
                    case 3:
                        buttonMono.performClick();
                        break;
                    case 4:
                        buttonRectangle.performClick();
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void colorSearch(int uiColor) {
        // Converts the tapped on-screen color to Lab and stamps the current time in milliseconds.
        // It tags the source with the same text as this screen's title, then opens the scan screen
        // with the new card.
        ColorCard c = new ColorCard();
        c.setLab(ColorSpaceHelper.getInstance().Color2Lab(uiColor));
        c.setCreateTime(System.currentTimeMillis());
        c.setSource("协调色");
        getMainActivity().openScanColorFragment(c);
    }

    @Override
    public void backToColorDetail() {
        // Closes this fragment as a modal without asking the screen below it to reload.
        getMainActivity().closeModalFragment(self, false);
    }
}
