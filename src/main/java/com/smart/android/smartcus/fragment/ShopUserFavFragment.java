/*
 * Shows a shop user's activity and favourites as five swipeable pages under five segment buttons,
 * and hands any selected item to the main activity. setArgs must provide the user record before
 * init, because every page loads from it. init gets the views, builds the pager and wires the
 * buttons, in that order. The shared activeSegment index links the highlighted button to the
 * visible page. Taps call setCurrentItem, and page changes click the matching button and reload
 * that page.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.TabAdapter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.view.ClientColorFavView;
import com.smart.android.smartcus.view.ClientColourFavView;
import com.smart.android.smartcus.view.ClientFeelingFavView;
import com.smart.android.smartcus.view.ClientPaletteFavView;
import com.smart.android.smartcus.view.ShopUserFeelingView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the callback interfaces of all five tab views, so each tab reports item taps back to
 * this fragment.
 */
public class ShopUserFavFragment extends BaseFragment
        implements ShopUserFeelingView.onShopUserFeelingDetegate,ClientFeelingFavView.onClientMyFeelingDetailDetegate,
        ClientColorFavView.onClientColorFavDetegate, ClientColourFavView.onClientColourFavDetegate,ClientPaletteFavView.onClientPaletteDetailDetegate{

    /**
     * Set only through setArgs and passed to every tab's LoadData. A null value here would reach
     * those views unchecked.
     */
    private JSONObject shopUser;

    private Button toggleButtonFeeling;
    private Button toggleButtonFeelingFav, toggleButtonColourFav, toggleButtonColorFav, toggleButtonPalette;
    private ViewPager vp;
    /**
     * Holds 0 to 4, matching both the button order in setupSegmentedControl and the view order in
     * loadTabViews.
     */
    private int activeSegment;

    /**
     * This override and those below only forward the selected item to the main activity. The
     * palette case passes just the record's "number" string.
     */
    @Override
    public void openScanColorDetail(ColorCard colorCard) {
        getMainActivity().openScanColorFragment(colorCard);
    }

    @Override
    public void openGradient(JSONObject colorCard) {
        getMainActivity().openColorGradientFragment(colorCard);
    }

    @Override
    public void openClientFeelingDetail(JSONObject jsonObject) {
        getMainActivity().openFeelingDetailFragment(jsonObject);
    }

    @Override
    public void openClientPaletteDetail(JSONObject jsonObject) {
        getMainActivity().openPaletteDetailFragment(jsonObject.getString("number"));
    }

    @Override
    public void openFeeling(JSONObject jsonObject) {
        getMainActivity().openFeelingDetailFragment(jsonObject);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_fav;
    }

    /**
     * Uses a fixed title rather than the user's name. initView must run before loadTabViews and
     * setupSegmentedControl, because both use the views it finds.
     */
    @Override
    protected void init() {
        this.setTitle("业主活动");

        enableLeftButton("返回", 0);

        initView();
        loadTabViews();
        activeSegment = 0;
        setupSegmentedControl();
    }

    public void setArgs(JSONObject shopUser) {
        this.shopUser = shopUser;
    }

    /**
     * All lookups rely on the inflated layout, so this runs only after the fragment's view exists.
     */
    private void initView() {
        vp = (ViewPager) getView().findViewById(R.id.vp);
        toggleButtonFeeling = (Button)getView().findViewById(R.id.toggleButtonFeeling);
        toggleButtonPalette = (Button)getView().findViewById(R.id.toggleButtonPalette);
        toggleButtonFeelingFav =  getView().findViewById(R.id.toggleButtonFeelingFav);
        toggleButtonColourFav =  getView().findViewById(R.id.toggleButtonColourFav);
        toggleButtonColorFav = (Button)getView().findViewById(R.id.toggleButtonColorFav);
    }

    /**
     * One listener serves all five buttons. For example, tapping toggleButtonColourFav sets
     * activeSegment to 3, selects only that button's colours, and shows page 3, the
     * colour-collocation favourites.
     */
    private void setupSegmentedControl() {
        this.refreshSegmentedButtonColors(this.toggleButtonFeeling, true);
        this.refreshSegmentedButtonColors(this.toggleButtonPalette, false);
        this.refreshSegmentedButtonColors(this.toggleButtonFeelingFav, false);
        this.refreshSegmentedButtonColors(this.toggleButtonColourFav, false);
        this.refreshSegmentedButtonColors(this.toggleButtonColorFav, false);

        View.OnClickListener listener = (view) -> {
            if (view == toggleButtonFeeling) {
                activeSegment = 0;
                this.refreshSegmentedButtonColors(toggleButtonFeeling, true);
                this.refreshSegmentedButtonColors(toggleButtonPalette, false);
                this.refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                this.refreshSegmentedButtonColors(toggleButtonColourFav, false);
                this.refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonPalette) {
                activeSegment = 1;
                this.refreshSegmentedButtonColors(toggleButtonFeeling, false);
                this.refreshSegmentedButtonColors(toggleButtonPalette, true);
                this.refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                this.refreshSegmentedButtonColors(toggleButtonColourFav, false);
                this.refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonFeelingFav) {
                activeSegment = 2;
                this.refreshSegmentedButtonColors(toggleButtonFeeling, false);
                this.refreshSegmentedButtonColors(toggleButtonPalette, false);
                this.refreshSegmentedButtonColors(toggleButtonFeelingFav, true);
                this.refreshSegmentedButtonColors(toggleButtonColourFav, false);
                this.refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonColourFav) {
                activeSegment = 3;
                this.refreshSegmentedButtonColors(toggleButtonFeeling, false);
                this.refreshSegmentedButtonColors(toggleButtonPalette, false);
                this.refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                this.refreshSegmentedButtonColors(toggleButtonColourFav, true);
                this.refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonColorFav) {
                activeSegment = 4;
                this.refreshSegmentedButtonColors(toggleButtonFeeling, false);
                this.refreshSegmentedButtonColors(toggleButtonPalette, false);
                this.refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                this.refreshSegmentedButtonColors(toggleButtonColourFav, false);
                this.refreshSegmentedButtonColors(toggleButtonColorFav, true);
            }

            // Also reached through performClick from onPageSelected, so swipes and taps update the
            // buttons the same way.
            vp.setCurrentItem(activeSegment);
        };

        toggleButtonFeeling.setOnClickListener(listener);
        toggleButtonPalette.setOnClickListener(listener);
        toggleButtonFeelingFav.setOnClickListener(listener);
        toggleButtonColourFav.setOnClickListener(listener);
        toggleButtonColorFav.setOnClickListener(listener);
    }

    /**
     * Swaps text and background colours between white and material blue to mark the selected
     * segment.
     */
    private void refreshSegmentedButtonColors(Button segmentButton, boolean isSelected) {
        if (isSelected) {
            segmentButton.setTextColor(context.getColor(R.color.white));
            segmentButton.setBackgroundColor(context.getColor(R.color.material_blue));
        } else {
            segmentButton.setTextColor(context.getColor(R.color.material_blue));
            segmentButton.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    /**
     * The add order defines the page indices: 0 activity, 1 palette, 2 feeling favourites, 3
     * colour favourites, 4 colour-card favourites.
     */
    private void loadTabViews() {
        List<View> alViews = new ArrayList<>();

        ShopUserFeelingView view_activity = new ShopUserFeelingView(context);
        view_activity.setDetegate(this);
        // Only page 0 is loaded up front. Unlike the detail fragment, case 0 below loads it again
        // whenever page 0 is selected.
        view_activity.LoadData(this.shopUser);
        alViews.add(view_activity);

        ClientPaletteFavView view_palette_fav = new ClientPaletteFavView(context);
        view_palette_fav.setDetegate(this);
        alViews.add(view_palette_fav);

        //我的动态
        ClientFeelingFavView view_feeling_fav = new ClientFeelingFavView(context);
        view_feeling_fav.setDetegate(this);
        alViews.add(view_feeling_fav);

        //当前搭配收藏
        ClientColourFavView view_colour_fav = new ClientColourFavView(context);
        view_colour_fav.setDetegate(this);
        alViews.add(view_colour_fav);

        //当前色卡收藏
        ClientColorFavView view_color_fav = new ClientColorFavView(context);
        view_color_fav.setDetegate(this);
        alViews.add(view_color_fav);

        // List position becomes the pager index, so reordering the adds requires reordering the
        // buttons and switch cases too.
        TabAdapter tabAdapter = new TabAdapter(alViews);
        vp.setAdapter(tabAdapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            // Each selection clicks the matching button so its colours follow the swipe, then
            // reloads that page's data with the same user record.
            @Override
            public void onPageSelected(int i) {

                activeSegment = i;
                switch (i) {

                    case 0:
                        toggleButtonFeeling.performClick();
                        view_activity.LoadData(shopUser);
                        break;

                    case 1:
                        toggleButtonPalette.performClick();
                        view_palette_fav.LoadData(shopUser);
                        break;

                    case 2:
                        toggleButtonFeelingFav.performClick();
                        view_feeling_fav.LoadData(shopUser);
                        break;

                    case 3:
                        toggleButtonColourFav.performClick();
                        view_colour_fav.LoadData(shopUser);
                        break;

                    case 4:
                        toggleButtonColorFav.performClick();
                        view_color_fav.LoadData(shopUser);
                        break;
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

}
