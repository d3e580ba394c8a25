/*
 * Shows one shop user's details as six swipeable tabs under a row of six segment buttons, and lets
 * staff reply to that user through a template dialog. setArgs must supply the user record before
 * init runs. init finds the views, builds the pager pages and wires the buttons, in that order.
 * The shared activeSegment index keeps the highlighted button and the visible page in step. Button
 * taps move the pager, page changes recolour the buttons and load that tab's data, and item taps
 * inside the tabs come back through the delegate methods.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.WeixinTemplateMsgFragment;
import com.smart.android.smartcus.adapters.TabAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;
import com.smart.android.smartcus.view.ClientColourFavView;
import com.smart.android.smartcus.view.ClientFeedbackFavView;
import com.smart.android.smartcus.view.ShopUserFavoriesView;
import com.smart.android.smartcus.view.ShopUserFootprintView;
import com.smart.android.smartcus.view.ShopUserGoodsView;
import com.smart.android.smartcus.view.ShopUserOrderView;
import com.smart.android.smartcus.view.ShopUserReqView;

import java.util.ArrayList;
import java.util.List;

/**
 * The four implemented interfaces are the callbacks of the tab views created in loadTabViews, so
 * taps inside a tab are handled here.
 */
public class ShopUserDetailFragment extends BaseFragment
        implements ShopUserReqView.onTemplateContentDetegate,ClientFeedbackFavView.onShopUserFeedbackDetegate,
        ShopUserOrderView.onShopUserOrderDetegate, ClientColourFavView.onClientColourFavDetegate {

    /**
     * Set only through setArgs. It must be non-null before init, which reads real_name and
     * nickname from it and passes it to every tab's LoadData; replyToClient reads weixin_formid
     * and sendReplyToClient sends the whole object.
     */
    private JSONObject shopUser;

    private Button toggleButtonFeedback,toggleButtonFootprint;
    private Button toggleButtonFaviries, buttonOrder, buttonReq, toggleButtonGoods;
    private ViewPager vp;
    /**
     * Ranges 0 to 5 and is both the index of the highlighted button and the pager page, so the
     * button order in the listener must match the order views are added in loadTabViews.
     */
    private int activeSegment;

    public interface ShopUserFragmentDelegate{
        void closeModalFragment(Fragment currentFragment, boolean isAlertType);
        void openShopUserGoodSumFragment(JSONObject shopUser);
    }

    /**
     * Refuses with a toast when the user has no weixin_formid. Otherwise it opens a template
     * dialog whose callback sends the reply with a page path that carries the current staff
     * number.
     */
    @Override
    public void replyToClient() {
        if (Utility.isObjectNull(this.shopUser.getString("weixin_formid"))){
            ToastUtility.showShort("该用户没有订阅, 不能发送信息");
        }else {
           WeixinTemplateMsgFragment fragment = WeixinTemplateMsgFragment.newInstance(shopUser, false);
           fragment.setTemplateContentListener((String title, String message) -> {
               // The page path is passed as is to sendReplyToClient as the "page" field of the
               // request.
               String page = "page/index/index?cusnum=" + StaticVariable.getUserNum();
               this.sendReplyToClient(title, message, page);
           });

           // The dialog cannot be dismissed by back press or outside touch, so it closes only
           // through its own controls.
           fragment.setCancelable(false);
           fragment.show(fragmentManager, "shopUser");
        }
    }

    @Override
    public void openFeedbackDetail(JSONObject info) {
       // The dialog gets the feedback record passed in by the feedback tab. The reply listener set
       // here does nothing.
       ShopUserFeedbackFragment fragment = ShopUserFeedbackFragment.newInstance(info);
       fragment.setOnReplayShoperUserListener((jsonObject -> {

       }));

       fragment.show(fragmentManager, "ShopUserFeedbackFragment");
    }

    /**
     * This and the next two overrides only forward the tab's selection to the main activity, which
     * opens the matching screen.
     */
    @Override
    public void openShopOrderDetail(int number) {
        getMainActivity().openClientOrderBillFragment(number);
    }

    @Override
    public void openScanColorDetail(ColorCard colorCard) {
        getMainActivity().openScanColorFragment(colorCard);
    }

    @Override
    public void openGradient(JSONObject colorCard) {
        getMainActivity().openColorGradientFragment(colorCard);
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_detail;
    }

    /**
     * The order matters: initView must fill vp and the buttons before loadTabViews sets the
     * adapter and before setupSegmentedControl attaches listeners.
     */
    @Override
    protected void init() {
        String name = this.shopUser.getString("real_name");

        // The title uses real_name and falls back to nickname when Utility.isObjectNull reports
        // real_name as empty.
        if(Utility.isObjectNull(this.shopUser.getString("real_name"))) {
            name = this.shopUser.getString("nickname");
        }

        this.setTitle(name);

        enableLeftButton("返回", 0);

        initView();
        loadTabViews();
        // Page 0 is the pager's starting page, so the index starts at 0 to match the button
        // highlighted first.
        activeSegment = 0;
        setupSegmentedControl();
    }

    public void setArgs(JSONObject shopUser) {
        this.shopUser = shopUser;
    }

    /**
     * These lookups need the inflated layout, so this can only run once getView() returns the
     * fragment's root.
     */
    private void initView() {
        vp = (ViewPager) getView().findViewById(R.id.vp);
        buttonOrder = getView().findViewById(R.id.toggleButtonOrder);
        buttonReq = getView().findViewById(R.id.toggleButtonReq);
        toggleButtonFeedback =  getView().findViewById(R.id.toggleButtonFeedback);

        toggleButtonGoods =  getView().findViewById(R.id.toggleButtonGoods);
        toggleButtonFootprint =  getView().findViewById(R.id.toggleButtonFootprint);
        toggleButtonFaviries =  getView().findViewById(R.id.toggleButtonFaviries);
    }

    /**
     * Highlights the first button and sets up one listener shared by all six buttons. For example,
     * tapping toggleButtonGoods sets activeSegment to 3, colours only that button as selected, and
     * moves the pager to page 3, which is the goods view.
     */
    private void setupSegmentedControl() {
        this.refreshSegmentedButtonColors(this.buttonReq, true);
        this.refreshSegmentedButtonColors(this.toggleButtonFeedback, false);
        this.refreshSegmentedButtonColors(this.buttonOrder, false);
        this.refreshSegmentedButtonColors(this.toggleButtonGoods, false);
        this.refreshSegmentedButtonColors(this.toggleButtonFootprint, false);
        this.refreshSegmentedButtonColors(this.toggleButtonFaviries, false);

        View.OnClickListener listener = (view) -> {
            if (view == buttonReq) {
                activeSegment = 0;
                this.refreshSegmentedButtonColors(buttonReq, true);
                this.refreshSegmentedButtonColors(toggleButtonFeedback, false);
                this.refreshSegmentedButtonColors(buttonOrder, false);
                this.refreshSegmentedButtonColors(toggleButtonGoods, false);
                this.refreshSegmentedButtonColors(toggleButtonFootprint, false);
                this.refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (view == toggleButtonFeedback) {
                activeSegment = 1;
                this.refreshSegmentedButtonColors(buttonReq, false);
                this.refreshSegmentedButtonColors(toggleButtonFeedback, true);
                this.refreshSegmentedButtonColors(buttonOrder, false);
                this.refreshSegmentedButtonColors(toggleButtonGoods, false);
                this.refreshSegmentedButtonColors(toggleButtonFootprint, false);
                this.refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (view == buttonOrder) {
                activeSegment = 2;
                this.refreshSegmentedButtonColors(buttonReq, false);
                this.refreshSegmentedButtonColors(toggleButtonFeedback, false);
                this.refreshSegmentedButtonColors(buttonOrder, true);
                this.refreshSegmentedButtonColors(toggleButtonGoods, false);
                this.refreshSegmentedButtonColors(toggleButtonFootprint, false);
                this.refreshSegmentedButtonColors(toggleButtonFaviries, false);
            }else if (view == toggleButtonGoods) {
                activeSegment = 3;
                this.refreshSegmentedButtonColors(buttonReq, false);
                this.refreshSegmentedButtonColors(toggleButtonFeedback, false);
                this.refreshSegmentedButtonColors(buttonOrder, false);
                this.refreshSegmentedButtonColors(toggleButtonGoods, true);
                this.refreshSegmentedButtonColors(toggleButtonFootprint, false);
                this.refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (view == toggleButtonFootprint) {
                activeSegment = 4;
                this.refreshSegmentedButtonColors(buttonReq, false);
                this.refreshSegmentedButtonColors(toggleButtonFeedback, false);
                this.refreshSegmentedButtonColors(buttonOrder, false);
                this.refreshSegmentedButtonColors(toggleButtonGoods, false);
                this.refreshSegmentedButtonColors(toggleButtonFootprint, true);
                this.refreshSegmentedButtonColors(toggleButtonFaviries, false);
            } else if (view == toggleButtonFaviries) {
                activeSegment = 5;
                this.refreshSegmentedButtonColors(buttonReq, false);
                this.refreshSegmentedButtonColors(toggleButtonFeedback, false);
                this.refreshSegmentedButtonColors(buttonOrder, false);
                this.refreshSegmentedButtonColors(toggleButtonGoods, false);
                this.refreshSegmentedButtonColors(toggleButtonFootprint, false);
                this.refreshSegmentedButtonColors(toggleButtonFaviries, true);
            }

            // Runs after every tap, including taps triggered by performClick from onPageSelected,
            // so swipes and taps share one path.
            vp.setCurrentItem(activeSegment);
        };


        buttonOrder.setOnClickListener(listener);
        buttonReq.setOnClickListener(listener);
        toggleButtonFeedback.setOnClickListener(listener);
        toggleButtonGoods.setOnClickListener(listener);
        toggleButtonFootprint.setOnClickListener(listener);
        toggleButtonFaviries.setOnClickListener(listener);
    }

    /**
     * Selected buttons are white text on material blue, and unselected buttons are the inverse.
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
     * The order of adds fixes the page indices: 0 reply, 1 feedback, 2 order, 3 goods, 4
     * footprint, 5 favourites. These indices must match the activeSegment values in
     * setupSegmentedControl.
     */
    private void loadTabViews() {
        List<View> alViews = new ArrayList<>();

        //微信按钮回复
        ShopUserReqView view_weixin = new ShopUserReqView(context);
        view_weixin.setDetegate(this);
        // Only this first tab is loaded here. The others load in onPageSelected when their page is
        // chosen, and case 0 there does not reload this one.
        view_weixin.LoadData(this.shopUser);
        alViews.add(view_weixin);

        //微信反馈
        ClientFeedbackFavView view_feedback = new ClientFeedbackFavView(context);
        view_feedback.setDetegate(this);
        alViews.add(view_feedback);

        //微信订单
        ShopUserOrderView view_order = new ShopUserOrderView(context);
        view_order.setDetegate(this);
        alViews.add(view_order);

        //获取购物车订单
        ShopUserGoodsView view_goods = new ShopUserGoodsView(context);
        alViews.add(view_goods);

        //微信脚印
        ShopUserFootprintView view_footprint = new ShopUserFootprintView(context);
        alViews.add(view_footprint);

        //微信收藏
        ShopUserFavoriesView view_fav = new ShopUserFavoriesView(context);
        alViews.add(view_fav);

        // The adapter receives the views in list order, so list position equals pager index.
        TabAdapter tabAdapter = new TabAdapter(alViews);
        vp.setAdapter(tabAdapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                activeSegment = i;
                switch (i) {

                    case 0:
                        buttonReq.performClick();
                        break;

                    case 1:
                        toggleButtonFeedback.performClick();
                        view_feedback.LoadData(shopUser);
                        break;

                    case 2:
                        buttonOrder.performClick();
                        view_order.LoadData(shopUser);
                        break;

                    case 3:
                        toggleButtonGoods.performClick();
                        view_goods.LoadData(shopUser);
                        break;

                    case 4:
                        toggleButtonFootprint.performClick();
                        view_footprint.LoadData(shopUser);
                        break;

                    case 5:
                        toggleButtonFaviries.performClick();
                        view_fav.LoadData(shopUser);
                        break;

                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

 //向微信用户回复信息
 private void sendReplyToClient(String title, String message, String page){

     // Builds the request body with an anonymous JSONObject subclass whose initializer puts the
     // full user record, the sender's name, and the dialog's title, message and page.
     JSONObject param = new JSONObject(){{
        put("userInfo", shopUser);
        put("sender", StaticVariable.getUserName());
        put("title", title);
        put("message", message);
        put("page", page);
     }};

     // POSTs to the Shop_user endpoint's ReplyWxMsgToClient action. Only a toast reports the
     // result: a fixed message on success, the server's Errmsg on failure.
     ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user",
          "ReplyWxMsgToClient", param, new ApiUtils.ApiCallBack() {
              @Override
              public void success(ApiResult apiResult) {
                  ToastUtility.showShort("回复业主微信信息成功");
              }

              @Override
              public void failure(ApiResult apiResult) {
                  ToastUtility.showShort(apiResult.Errmsg);
              }
          });
 }

}
