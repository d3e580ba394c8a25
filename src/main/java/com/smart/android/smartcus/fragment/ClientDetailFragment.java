/*
 * Shows one client's activity as six pages in a ViewPager, kept in step with a row of six segment
 * buttons. init finds the views, then builds the pages, then wires the buttons. Button clicks and
 * page swipes both end in the one shared click listener, which records activeSegment and moves the
 * pager. Each page view reports taps back through the delegate methods here, which pass them on to
 * the main activity to open a detail screen.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.TabAdapter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.view.ClientColorFavView;
import com.smart.android.smartcus.view.ClientColourFavView;
import com.smart.android.smartcus.view.ClientFeelingFavView;
import com.smart.android.smartcus.view.ClientFeelingView;
import com.smart.android.smartcus.view.ClientHistoryView;
import com.smart.android.smartcus.view.ClientPaletteView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing every page view's delegate interface lets loadTabViews hand this same object to
 * setDetegate on all six pages.
 */
public class ClientDetailFragment extends BaseFragment implements ClientHistoryView.onOpenScanColorDetegate, ClientFeelingView.onClientFeelingDetailDetegate, ClientFeelingFavView.onClientMyFeelingDetailDetegate, ClientColorFavView.onClientColorFavDetegate, ClientColourFavView.onClientColourFavDetegate, ClientPaletteView.onClientOpenPaletteDetegate {

    /**
     * The six segment buttons map in declaration order to pages 0 to 5, and the click listener and
     * onPageSelected both rely on that mapping.
     */
    private Button toggleButtonHistoy;
    private Button toggleButtonpalette;
    private Button toggleButtonFeeling;
    private Button toggleButtonFeelingFav;
    private Button toggleButtonColourFav;
    private Button toggleButtonColorFav;

    /**
     * Found in initView, so it is null until then; loadTabViews calls setAdapter on it, which is
     * why initView must run first.
     */
    private ViewPager vp;
    private int activeSegment;//当前Tab的编号
    /**
     * Stored by setArgs and passed unchanged to each page's LoadData, so it must be set before
     * init runs for the history page to get it.
     */
    private JSONObject client;

    @Override
    public void openScanColorDetail(ColorCard card) {
        getMainActivity().openScanColorFragment(card);
    }

    /**
     * Forwards a gradient card from one of the page views straight to the main activity.
     */
    @Override
    public void openGradient(JSONObject card) {
        getMainActivity().openColorGradientFragment(card);
    }

    @Override
    public void openClientFeelingDetail(JSONObject clientFeeling) {
        getMainActivity().openFeelingDetailFragment(clientFeeling);
    }

    @Override
    public void openClientPalette(JSONObject clientFeeling) {
        // Only the "number" value of the item is passed on, not the whole object.
        getMainActivity().openPaletteDetailFragment(clientFeeling.getString("number"));
    }

    @Override
    protected void init() {
        setTitle("顾问活动");
        enableLeftButton("返回", 0);

        // initView must precede loadTabViews because loadTabViews uses vp and the buttons.
        initView();
        loadTabViews();

        // Page 0 is the pager's starting page, so segment 0 and the highlighted history button
        // agree without any initial setCurrentItem call.
        activeSegment = 0;
        setupSegmentedControl();
    }

    public void setArgs(JSONObject client) {
        this.client = client;
    }

    private void initView() {
        vp = (ViewPager) getView().findViewById(R.id.vp);
        toggleButtonHistoy = (Button) getView().findViewById(R.id.toggleButtonHistoy);
        toggleButtonpalette = (Button) getView().findViewById(R.id.toggleButtonpalette);
        toggleButtonFeeling = (Button) getView().findViewById(R.id.toggleButtonFeeling);
        toggleButtonFeelingFav = (Button) getView().findViewById(R.id.toggleButtonFeelingFav);
        toggleButtonColourFav = (Button) getView().findViewById(R.id.toggleButtonColourFav);
        toggleButtonColorFav = (Button) getView().findViewById(R.id.toggleButtonColorFav);
    }

    private void setupSegmentedControl() {
        refreshSegmentedButtonColors(toggleButtonHistoy, true);
        refreshSegmentedButtonColors(toggleButtonpalette, false);
        refreshSegmentedButtonColors(toggleButtonFeeling, false);
        refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
        refreshSegmentedButtonColors(toggleButtonColourFav, false);
        refreshSegmentedButtonColors(toggleButtonColorFav, false);

        // One listener serves all six buttons and tells them apart by identity; each branch
        // highlights exactly one button and clears the other five.
        View.OnClickListener listener = view -> {
            if (view == toggleButtonHistoy) {
                activeSegment = 0;

                refreshSegmentedButtonColors(toggleButtonHistoy, true);
                refreshSegmentedButtonColors(toggleButtonpalette, false);
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonpalette) {
                activeSegment = 1;

                refreshSegmentedButtonColors(toggleButtonHistoy, false);
                refreshSegmentedButtonColors(toggleButtonpalette, true);
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonFeeling) {
                activeSegment = 2;

                refreshSegmentedButtonColors(toggleButtonHistoy, false);
                refreshSegmentedButtonColors(toggleButtonpalette, false);
                refreshSegmentedButtonColors(toggleButtonFeeling, true);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonFeelingFav) {
                activeSegment = 3;
                refreshSegmentedButtonColors(toggleButtonHistoy, false);
                refreshSegmentedButtonColors(toggleButtonpalette, false);
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, true);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonColourFav) {
                activeSegment = 4;
                refreshSegmentedButtonColors(toggleButtonHistoy, false);
                refreshSegmentedButtonColors(toggleButtonpalette, false);
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, true);
                refreshSegmentedButtonColors(toggleButtonColorFav, false);
            } else if (view == toggleButtonColorFav) {
                activeSegment = 5;
                refreshSegmentedButtonColors(toggleButtonHistoy, false);
                refreshSegmentedButtonColors(toggleButtonpalette, false);
                refreshSegmentedButtonColors(toggleButtonFeeling, false);
                refreshSegmentedButtonColors(toggleButtonFeelingFav, false);
                refreshSegmentedButtonColors(toggleButtonColourFav, false);
                refreshSegmentedButtonColors(toggleButtonColorFav, true);

            }
            // A tap on a new segment changes the page, so onPageSelected fires and clicks the same
            // button again. That second pass sets the page that is already current, which
            // ViewPager ignores, so the round trip stops there. A tap therefore runs this listener
            // twice and loads the page's data through onPageSelected.
            vp.setCurrentItem(activeSegment);
        };

        toggleButtonHistoy.setOnClickListener(listener);
        toggleButtonpalette.setOnClickListener(listener);
        toggleButtonFeeling.setOnClickListener(listener);
        toggleButtonFeelingFav.setOnClickListener(listener);
        toggleButtonColourFav.setOnClickListener(listener);
        toggleButtonColorFav.setOnClickListener(listener);
    }

    /**
     * Selected buttons show white text on material_blue, and unselected ones use the reverse, so
     * exactly one button looks inverted.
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
     * The order in which views are added fixes their page index. That index must match the
     * activeSegment numbers in the click listener and the cases in onPageSelected; reordering one
     * without the others breaks the mapping.
     */
    private void loadTabViews() {
        List<View> viewsList = new ArrayList<>();

        ClientHistoryView clientHistoryView = new ClientHistoryView(context);
        clientHistoryView.setDetegate(this);
        // Only the history page gets its data here, because page 0 is shown first and no
        // onPageSelected fires for it at start.
        clientHistoryView.LoadData(client);
        viewsList.add(clientHistoryView);

        ClientPaletteView clientPaletteView = new ClientPaletteView(context);
        clientPaletteView.setDetegate(this);
        // The palette view and those after it are created empty and get their data only when their
        // page is selected.
        viewsList.add(clientPaletteView);

        ClientFeelingView clientFeelingView = new ClientFeelingView(context);
        clientFeelingView.setDetegate(this);
        viewsList.add(clientFeelingView);

        ClientFeelingFavView clientFeelingFavView = new ClientFeelingFavView(context);
        clientFeelingFavView.setDetegate(this);
        viewsList.add(clientFeelingFavView);

        ClientColourFavView clientColourFavView = new ClientColourFavView(context);
        clientColourFavView.setDetegate(this);
        viewsList.add(clientColourFavView);

        ClientColorFavView clientColorFavView = new ClientColorFavView(context);
        clientColorFavView.setDetegate(this);
        viewsList.add(clientColorFavView);

        // TabAdapter serves these views as the pager's pages in list order.
        TabAdapter tabAdapter = new TabAdapter(viewsList);
        vp.setAdapter(tabAdapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int page) {
                // Swipes arrive here first, so activeSegment is updated before the matching button
                // is clicked.
                activeSegment = page;
                // performClick sends the swipe through the shared click listener to refresh the
                // button highlights. For pages 1 to 5, LoadData then runs on every selection, so
                // returning to a page reloads it. Page 0 is never reloaded here. An index outside
                // 0 to 5 matches no case and changes nothing.
                switch (activeSegment) {
                    case 0:
                        toggleButtonHistoy.performClick();
                        break;
                    case 1:
                        toggleButtonpalette.performClick();
                        clientPaletteView.LoadData(client);
                        break;
                    case 2:
                        toggleButtonFeeling.performClick();
                        clientFeelingView.LoadData(client);
                        break;
                    case 3:
                        toggleButtonFeelingFav.performClick();
                        clientFeelingFavView.LoadData(client);
                        break;
                    case 4:
                        toggleButtonColourFav.performClick();
                        clientColourFavView.LoadData(client);
                        break;
                    case 5:
                        toggleButtonColorFav.performClick();
                        clientColorFavView.LoadData(client);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * The layout must contain vp and the six button ids that initView looks up.
     */
    @Override
    protected int layoutId() {
        return R.layout.fragment_clientdetail;
    }

    /**
     * Callback for a host that closes a modal fragment, with a flag for animating the close.
     */
    public interface ClientDetailFragmentDelegate {
        public void closeModalFragment(Fragment fragment, boolean animated);
    }
}
