/*
 * Runs a tabbed screen in which each tab keeps its own stack of fragments shown over a root
 * fragment in the content_frag container. The open methods, many of them delegate callbacks from
 * the fragments, build a fragment, hand it its arguments and pass it to showModalFragment, which
 * records it in the current tab's list in tabFragments and puts it in the container.
 * closeModalFragment pops that list back through the closed fragment's class, then reloads or
 * re-shows the new top, or, once the list is empty, returns to the tab root through setFragment or
 * setSelectedTab. Every stack operation reads selectedTabIndex, so tabFragments and tabsInstance
 * must hold an entry for that index before any of these calls.
 */
package com.smart.android.smartcus;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.base.BaseUpdateActivity;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.fragment.ClientDetailFragment;
import com.smart.android.smartcus.fragment.ClientFragment;
import com.smart.android.smartcus.fragment.ClientInComeFragment;
import com.smart.android.smartcus.fragment.ClientInfoFragment;
import com.smart.android.smartcus.fragment.ClientLocationMapFragment;
import com.smart.android.smartcus.fragment.ClientMapFragment;
import com.smart.android.smartcus.fragment.ClientOrderBillFragment;
import com.smart.android.smartcus.fragment.ClientOrderIncomeFragment;
import com.smart.android.smartcus.fragment.ClientPayBillFragment;
import com.smart.android.smartcus.fragment.ClientSettementFragment;
import com.smart.android.smartcus.fragment.ClientSettlementBillFragment;
import com.smart.android.smartcus.fragment.ClientUserAddFragment;
import com.smart.android.smartcus.fragment.ColorAnalyseFragment;
import com.smart.android.smartcus.fragment.ColorAnalyseResultFragment;
import com.smart.android.smartcus.fragment.ColorDetailFragment;
import com.smart.android.smartcus.fragment.ColorGradientFragment;
import com.smart.android.smartcus.fragment.ColourFeelingListFragment;
import com.smart.android.smartcus.fragment.CoordinateColorFragment;
import com.smart.android.smartcus.fragment.CusAchivementFragment;
import com.smart.android.smartcus.fragment.CusInComeFragment;
import com.smart.android.smartcus.fragment.CusOrderBillFragment;
import com.smart.android.smartcus.fragment.CusOrderIncomeFragment;
import com.smart.android.smartcus.fragment.CusPayBillFragment;
import com.smart.android.smartcus.fragment.CusSettementFragment;
import com.smart.android.smartcus.fragment.CusSettlementBillFragment;
import com.smart.android.smartcus.fragment.EquipmentDetailFragment;
import com.smart.android.smartcus.fragment.EquipmentFragment;
import com.smart.android.smartcus.fragment.EquipmentsMapFragment;
import com.smart.android.smartcus.fragment.HistoryFragment;
import com.smart.android.smartcus.fragment.MeasureFragment;
import com.smart.android.smartcus.fragment.MoreFragment;
import com.smart.android.smartcus.fragment.MyFeelingDetailFragment;
import com.smart.android.smartcus.fragment.OderDetailFragment;
import com.smart.android.smartcus.fragment.OrderColouredFragment;
import com.smart.android.smartcus.fragment.OrderFragment;
import com.smart.android.smartcus.fragment.PaletteDetailFragment;
import com.smart.android.smartcus.fragment.PaletteFragment;
import com.smart.android.smartcus.fragment.ScanColorDetailFragment;
import com.smart.android.smartcus.fragment.ShopOrderFragment;
import com.smart.android.smartcus.fragment.ShopPromotionDetailFragment;
import com.smart.android.smartcus.fragment.ShopPromotionFragment;
import com.smart.android.smartcus.fragment.ShopUserDetailFragment;
import com.smart.android.smartcus.fragment.ShopUserFavFragment;
import com.smart.android.smartcus.fragment.ShopUserFeedbackListFragment;
import com.smart.android.smartcus.fragment.ShopUserFragment;
import com.smart.android.smartcus.fragment.ShopUserGoodSumFragment;
import com.smart.android.smartcus.fragment.ShopUserInfoFragment;
import com.smart.android.smartcus.fragment.ShopUserMapFragment;
import com.smart.android.smartcus.fragment.ShopUserProposalFragment;
import com.smart.android.smartcus.fragment.ShopUserSchemeFragment;
import com.smart.android.smartcus.fragment.ShopUserSchemeListFragment;
import com.smart.android.smartcus.fragment.UserInfoFragment;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ToastUtility;

import java.util.List;

public class MainFragmeneDelegate extends BaseUpdateActivity
        implements ColorDetailFragment.ColorDetailFragmentDelegate ,
        EquipmentFragment.EquipmentFragmentDelegate ,
        ScanColorDetailFragment.ScanColorDetailFragmentDelegate ,
        OrderFragment.OrderFragmentDelegate ,
        PaletteDetailFragment.ColorPaletteDetailFragmentDelegate ,
        PaletteFragment.ColorPaletteFragmentDelegate ,
        MoreFragment.MoreFragmentDelegate ,
        CoordinateColorFragment.CoordinateColorFragmentDelegate ,
        ClientFragment.ClientFragmentDelegate ,
        EquipmentDetailFragment.EquipmentDetailFragmentDelegate ,
        ClientInfoFragment.ClientInfoFragmentDelegate ,
        OderDetailFragment.OderDetailFragmentDelegate ,
        ClientLocationMapFragment.ClientLocationMapFragmentDelegate ,
        ColorAnalyseFragment.ColorAnalyseFragmentDelegate ,
        ShopUserFragment.ShopUserFragmentDelegate,
        ShopUserInfoFragment.ShopUserInfoFragmentDelegate,
        ShopPromotionFragment.ShopPromotionFragmentDelegate,
        ColourFeelingListFragment.ColourFeelingListFragmentDelegate,
        ShopUserDetailFragment.ShopUserFragmentDelegate,
        ShopUserGoodSumFragment.ShopUserGoodSumFragmentDelegate {

    /**
     * Root fragment of each tab, by tab index; closeModalFragment sets or reloads
     * tabsInstance[selectedTabIndex] once that tab's stack is empty.
     */
    public Fragment[] tabsInstance;
    /**
     * One list per tab of the fragments opened over its root, in opening order, so the last
     * element is the top. showModalFragment appends to it, while popStack and clearTabFragment
     * remove from its end; the root is kept apart in tabsInstance.
     */
    public List<List<Fragment>> tabFragments;
    /**
     * Index into both tabsInstance and tabFragments for every stack operation; this class reads it
     * but never assigns it, and 0 corresponds to shopuser_rb in setSelectedTab.
     */
    public int selectedTabIndex = 0;
    /**
     * Tab bar whose buttons setSelectedTab checks; it has to be set before that method runs, since
     * clearCheck is called on it directly.
     */
    public RadioGroup mRadioGroup;
    /**
     * Raised by setSelectedTab just before it clears the radio group; this class only ever sets it
     * to true.
     */
    protected boolean isStartClearRadio = false;
    /**
     * When true, setSelectedTab, setFragment and showModalFragment request AppUtils.relaunchApp();
     * only setSelectedTab returns right after, and the other two go on to their transaction code.
     */
    protected boolean isDealloActivity;

    /**
     * Defers to the base class only; the tab fields above are not filled in here.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each open method follows the same pattern: create a new fragment, give it the caller's
     * values through its setArgs before it reaches the FragmentManager, then push it onto the
     * current tab through showModalFragment. A new instance is made on each call, so opening the
     * same screen twice gives two instances.
     */
    public void openMeasureFragment(ColorCard card) {
        Fragment f = new MeasureFragment();
        ((MeasureFragment) f).setArgs(card);
        showModalFragment(f);
    }

    /**
     * The LAB value and the index are forwarded unchanged; no range check on the index is done
     * here.
     */
    public void openColorAnalyseResultFragment(LAB lab, int index) {
        Fragment f = new ColorAnalyseResultFragment();
        ((ColorAnalyseResultFragment) f).setArgs(lab,index);
        showModalFragment(f);
    }

    public void openEquipmentDetail(JSONObject clientObject) {
        Fragment f = new EquipmentDetailFragment();
        ((EquipmentDetailFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }

    /**
     * Screens without setArgs, like this one, are pushed exactly as created.
     */
    public void openEquipmentsMapFragment() {
        Fragment f = new EquipmentsMapFragment();
        showModalFragment(f);
    }

    public void openPaletteFragment(String title) {
        Fragment f = new PaletteFragment();
        ((PaletteFragment) f).setArgs(title);
        showModalFragment(f);
    }

    public void openPaletteDetailFragment(String title) {
        Fragment f = new PaletteDetailFragment();
        ((PaletteDetailFragment) f).setArgs(title);
        showModalFragment(f);
    }

    public void openScanColorFragment(ColorCard card) {
        Fragment f = new ScanColorDetailFragment();
        ((ScanColorDetailFragment) f).setArgs(card);
        showModalFragment(f);
    }

    public void openColorDetail(JSONObject card,ColorCard supportCard) {
        Fragment f = new ColorDetailFragment();
        ((ColorDetailFragment) f).setArgs(card,supportCard);
        showModalFragment(f);
    }

    public void openCoordinateColorFragment(ColorCard card) {
        Fragment f = new CoordinateColorFragment();
        ((CoordinateColorFragment) f).setArgs(card);
        showModalFragment(f);
    }

    public void openClientInfoFragment(JSONObject clientObject) {
        Fragment f = new ClientInfoFragment();
        ((ClientInfoFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }

    public void openClientDetailFragment(JSONObject clientObject) {
        Fragment f = new ClientDetailFragment();
        ((ClientDetailFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }

    public void openColorGradientFragment(JSONObject clientObject) {
        Fragment f = new ColorGradientFragment();
        ((ColorGradientFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }

    public void openClientUserAddFragment() {
        Fragment f = new ClientUserAddFragment();
        showModalFragment(f);
    }

    /**
     * The list and the index are forwarded as a pair; the index is not checked against the list
     * size here.
     */
    public void openClientMapFragment(List<JSONObject> clientObject, int index) {
        Fragment f = new ClientMapFragment();
        ((ClientMapFragment) f).setArgs(clientObject, index);
        showModalFragment(f);
    }

    public void openHistoryFragment(String title) {
        Fragment f = new HistoryFragment();
        ((HistoryFragment) f).setArgs(title);
        showModalFragment(f);
    }

    public void openOrderListFragment(String title) {
        Fragment f = new OrderFragment();
        ((OrderFragment) f).setArgs(title);
        showModalFragment(f);
    }

    public void openOrderDetail(JSONObject order, JSONObject dockedObject) {
        Fragment f = new OderDetailFragment();
        ((OderDetailFragment) f).setArgs(order, dockedObject);
        showModalFragment(f);
    }

    public void openOrderColouredFragment(int type, String title) {
        Fragment f = new OrderColouredFragment();
        ((OrderColouredFragment) f).setArgs(type, title);
        showModalFragment(f);
    }

    public void openUserInfoFragment() {
        Fragment f = new UserInfoFragment();
        showModalFragment(f);
    }

    public void openColorAnalyseFragment(ColorCard card) {
        Fragment f = new ColorAnalyseFragment();
        ((ColorAnalyseFragment) f).setArgs(card);
        showModalFragment(f);
    }

    public void openShopPromotionFragment() {
        Fragment f = new ShopPromotionFragment();
        showModalFragment(f);
    }

    @Override
    public void openPromotionDetailFragment(JSONObject jsonObject) {
        Fragment f = new ShopPromotionDetailFragment();
        ((ShopPromotionDetailFragment) f).setArgs(jsonObject);
        showModalFragment(f);
    }

    @Override
    public void openShopUserInfoFragment(JSONObject jsonObject, String title) {
        Fragment f = new ShopUserInfoFragment();
        ((ShopUserInfoFragment)f).setArgs(jsonObject,title);
        showModalFragment(f);
    }

    @Override
    public void openShopUserMapFragment(List<JSONObject> jsonObject, int index) {
        Fragment f = new ShopUserMapFragment();
        ((ShopUserMapFragment)f).setArgs(jsonObject,index);
        showModalFragment(f);
    }

    @Override
    public void ShopUserDetailFragment(JSONObject jsonObject) {
        Fragment f = new ShopUserDetailFragment();
        ((ShopUserDetailFragment)f).setArgs(jsonObject);
        showModalFragment(f);
    }

    @Override
    public void openShopUserSchemeFragment(JSONObject jsonObject) {
        Fragment f = new ShopUserSchemeFragment();
        ((ShopUserSchemeFragment)f).setArgs(jsonObject);
        showModalFragment(f);
    }

    @Override
    public void openShopUserFavFragment(JSONObject jsonObject) {
        Fragment f = new ShopUserFavFragment();
        ((ShopUserFavFragment)f).setArgs(jsonObject);
        showModalFragment(f);
    }

    @Override
    public void openShopUserGoodSumFragment(JSONObject jsonObject) {
        Fragment f = new ShopUserGoodSumFragment();
        ((ShopUserGoodSumFragment)f).setArgs(jsonObject);
        showModalFragment(f);
    }

    @Override
    public void openShopUserProposalFragment(JSONObject jsonObject) {
        Fragment f = new ShopUserProposalFragment();
        ((ShopUserProposalFragment)f).setArgs(jsonObject);
        showModalFragment(f);
    }

    @Override
    public void openColourFeelingListFragment(int type, String name) {
        Fragment f = new ColourFeelingListFragment();
        ((ColourFeelingListFragment)f).setArgs(type,name);
        showModalFragment(f);
    }

    @Override
    public void openFeelingDetailFragment(JSONObject jsonObject) {
        Fragment f = new MyFeelingDetailFragment();
        ((MyFeelingDetailFragment)f).setArgs(jsonObject);
        showModalFragment(f);
    }

    /**
     * If the current top is already a ShopUserFragment, this new one takes the replace path in
     * showModalFragment and the tab's list does not grow.
     */
    @Override
    public void openShopUserFragment(int type) {
        Fragment f = new ShopUserFragment();
        ((ShopUserFragment)f).setArgs(type);
        showModalFragment(f);
    }

    @Override
    public void openShopOrderFragment(String title) {
        Fragment f = new ShopOrderFragment();
        ((ShopOrderFragment)f).setArgs(title);
        showModalFragment(f);
    }


    @Override
    public void openEquipmentFragment() {
        Fragment f = new EquipmentFragment();
        showModalFragment(f);
    }
    @Override
    public void openCusAchivementFragment() {
        Fragment f = new CusAchivementFragment();
        showModalFragment(f);
    }

    @Override
    public void openCusInComeFragment() {
        Fragment f = new CusInComeFragment();
        showModalFragment(f);
    }
    @Override
    public void openCusOrderIncomeFragment() {
        Fragment f = new CusOrderIncomeFragment();
        showModalFragment(f);
    }
    @Override
    public void openCusSettementFragment() {
        Fragment f = new CusSettementFragment();
        showModalFragment(f);
    }
    /**
     * Both values are forwarded untouched; the bill openers that follow take only an index.
     */
    @Override
    public void openCusSettlementBillFragment(int index,boolean needSettleAccounts) {
        Fragment f = new CusSettlementBillFragment();
        ((CusSettlementBillFragment) f).setArgs(index,needSettleAccounts);
        showModalFragment(f);
    }
    @Override
    public void openCusOrderBillFragment(int index) {
        Fragment f = new CusOrderBillFragment();
        ((CusOrderBillFragment) f).setArgs(index);
        showModalFragment(f);
    }
    @Override
    public void openCusPayBillFragment(int index) {
        Fragment f = new CusPayBillFragment();
        ((CusPayBillFragment) f).setArgs(index);
        showModalFragment(f);
    }

    @Override
    public void openClientInComeFragment(JSONObject clientObject) {
        Fragment f = new ClientInComeFragment();
        ((ClientInComeFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }
    @Override
    public void openClientOrderIncomeFragment(JSONObject clientObject) {
        Fragment f = new ClientOrderIncomeFragment();
        ((ClientOrderIncomeFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }
    @Override
    public void openClientSettementFragment(JSONObject clientObject) {
        Fragment f = new ClientSettementFragment();
        ((ClientSettementFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }
    @Override
    public void openClientSettlementBillFragment(int index) {
        Fragment f = new ClientSettlementBillFragment();
        ((ClientSettlementBillFragment) f).setArgs(index);
        showModalFragment(f);
    }
    @Override
    public void openClientOrderBillFragment(int index) {
        Fragment f = new ClientOrderBillFragment();
        ((ClientOrderBillFragment) f).setArgs(index);
        showModalFragment(f);
    }
    @Override
    public void openClientPayBillFragment(int index) {
        Fragment f = new ClientPayBillFragment();
        ((ClientPayBillFragment) f).setArgs(index);
        showModalFragment(f);
    }
    @Override
    public void openShopUserFeedbackListFragment(JSONObject clientObject) {
        Fragment f = new ShopUserFeedbackListFragment();
        ((ShopUserFeedbackListFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }
    @Override
    public void openShopUserSchemeListFragment(JSONObject clientObject) {
        Fragment f = new ShopUserSchemeListFragment();
        ((ShopUserSchemeListFragment) f).setArgs(clientObject);
        showModalFragment(f);
    }



    /**
     * Switches tabs only by checking the matching radio button; this method changes no fragment
     * itself, so any change of content comes from the radio group's check-change handling.
     * Example: index 3 clears the group and then checks order_rb.
     */
    public void setSelectedTab(int index) {
        if(isDealloActivity) {
            AppUtils.relaunchApp();
            return;
        }

        // Set before clearCheck, so the flag is already true while the check changes caused by
        // clearCheck and setChecked are delivered.
        isStartClearRadio = true;
        // Clearing first makes the later setChecked a real change even when the same tab is asked
        // for again, which matters when closeModalFragment passes the current selectedTabIndex.
        mRadioGroup.clearCheck();
        int radioId=R.id.shopuser_rb;
        switch (index) {
            case 0:
                radioId=R.id.shopuser_rb;
                break;
            case 1:
                radioId=R.id.client_rb;
                break;
            case 2:
                radioId=R.id.equipment_rb;
                break;
            case 3:
                radioId=R.id.order_rb;
                break;
            case 4:
                radioId=R.id.more_rb;
                break;
            // Any index outside 0 to 4 returns here with the group already cleared, so no button
            // is left checked.
            default:
                return;
        }

        RadioButton radioButton= findViewById(radioId);
        radioButton.setChecked(true);
    }

    /**
     * Shows a tab root: replace removes every fragment currently added to content_frag, stacked
     * ones included, and adds this one tagged with its class name. The tab's list in tabFragments
     * is not touched, so callers pop or clear it themselves.
     */
    protected void setFragment(Fragment fragment) {
        if(isDealloActivity) {
            AppUtils.relaunchApp();
        }

        try{
            FragmentManager fragmentManager =
                    getSupportFragmentManager();
            // This return shows no toast and leaves the container as it was.
            if(fragmentManager.isDestroyed()){
                ///说明activity已经销毁，不能进行Fm的操作
                return;
            }
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            // The replace is recorded on the back stack without a name, so popping the back stack
            // undoes it and brings back what the container held before.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.content_frag,
                    fragment, fragment.getClass().getName()).commitAllowingStateLoss();
        }catch (Exception e){
            // Any failure, including one from the commit, ends in a short toast instead of a
            // crash.
            ToastUtility.showShort("打开标签页发生错误");
        }

    }

    /**
     * Pushes a fragment on the current tab. When the list's top has the same class as the new
     * fragment, replace clears content_frag, tab root included, and shows the new one, while the
     * list stays as it was; otherwise the fragment is appended to the list and added over what the
     * container already holds. Example: with [A, B], a new B goes through replace and the list
     * stays [A, B]; a new C is added and the list becomes [A, B, C].
     */
    protected void showModalFragment(Fragment fragment) {
        if(isDealloActivity) {
            AppUtils.relaunchApp();
        }
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.isDestroyed()) {
                ///说明activity已经销毁，不能进行Fm的操作
                return;
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A missing list for selectedTabIndex throws here and ends in the generic catch below.
            List<Fragment> fragmentList = tabFragments.get(selectedTabIndex);
            // closeModalFragment passes the list's own top, which always matches its own class, so
            // a re-show goes through replace and removes everything else from the container.
            if (fragmentList.size() > 0 && fragmentList.get(fragmentList.size() - 1).getClass().equals(fragment.getClass())) {
                fragmentTransaction.replace(R.id.content_frag,
                        fragment, fragment.getClass().getName());
            } else {
                tabFragments.get(selectedTabIndex).add(fragment);
                // The tag is the class name, so fragments of one class share a tag; the list, not
                // the tag, tells the entries apart.
                fragmentTransaction.add(R.id.content_frag,
                        fragment, fragment.getClass().getName());
            }

            // commitAllowingStateLoss lets the push go through even after the activity state is
            // saved, though the change is then not part of that saved state.
            fragmentTransaction.commitAllowingStateLoss();
        }catch (IllegalStateException e){
            // IllegalStateException, which fragment transactions throw in a bad lifecycle state,
            // gets its own message; any other exception gets the second one.
            ToastUtility.showShort("打开标签页发生错误");
        }catch (Exception e){
            ToastUtility.showShort("打开内容页发生错误");
        }
    }

    /**
     * Closes a fragment and everything opened over it, then brings back the new top. isReloadList
     * chooses between calling reload() on a top still in the container and showing it again. An
     * empty stack falls back to the tab root. Example: with [A, B, C], closeModalFragment(B, true)
     * removes C and B, then A.reload() runs if A is still added.
     */
    @Override
    public void closeModalFragment(Fragment fragment,boolean isReloadList) {
        // The pop compares classes, so an argument instance that is not itself in the list still
        // closes the highest entry of its class.
        popStack(fragment);
        List<Fragment> fragmentList = tabFragments.get(selectedTabIndex);
        if (fragmentList.size() > 0) {
            // A top that a re-show (the replace in showModalFragment) took off the container is shown again
            if(isReloadList && fragmentList.get(fragmentList.size() - 1).isAdded()){
                reloadModalFragment(fragmentList.get(fragmentList.size() - 1));
            }else{
                showModalFragment(fragmentList.get(fragmentList.size() - 1));
            }

        } else {
            if(isReloadList){

                // A root that a re-show took off the container loads in its init once set again
                boolean added = tabsInstance[selectedTabIndex].isAdded();
                setFragment(tabsInstance[selectedTabIndex]);
                if (added) reloadModalFragment(tabsInstance[selectedTabIndex]);
            }else{
                // Without a reload, the return to the root runs through the radio group by
                // checking the current tab's button again.
                setSelectedTab(selectedTabIndex);
            }
        }
    }

    /**
     * Matches by class, not by instance. The search starts at the top, so the highest entry of
     * that class decides. Example: with [A, B, C], closing B removes C and then B, which leaves
     * [A]. With [A, B, A], closing the top A removes only that one. If no entry matches, nothing
     * happens.
     */
    private void popStack(Fragment fragment) {
        List<Fragment> fragmentList = tabFragments.get(selectedTabIndex);
        int fragmentIndex = -1;
        for (int i = fragmentList.size() - 1; i >= 0; i--) {
            if (fragmentList.get(i).getClass().equals(fragment.getClass())) {
                fragmentIndex = i;
                break;
            }
        }
        // size is taken before the loop, and removal runs from the top down to fragmentIndex, so
        // each remove takes the current last element and no lower index shifts.
        int size = fragmentList.size();
        if (fragmentIndex != -1) {
            for (int i = size - 1; i >= fragmentIndex; i--) {
                // Each entry leaves the container before it leaves the list.
                dismissModalFragment(fragmentList.get(i));
                fragmentList.remove(i);
            }
        }
    }
    /**
     * Empties the current tab's stack from the top down, taking each fragment out of the
     * container; the root in tabsInstance is left alone.
     */
    protected void clearTabFragment() {
        List<Fragment> fragmentList = tabFragments.get(selectedTabIndex);
        for (int i = fragmentList.size() - 1; i >= 0; i--) {
            dismissModalFragment(fragmentList.get(i));
            fragmentList.remove(i);
        }
    }

    /**
     * Uses commitAllowingStateLoss(), so a close after the state is saved still removes the
     * fragment, as the callers that drop it from the list expect.
     */
    private void dismissModalFragment(Fragment fragment) {
        // Null entries are skipped here, while the callers still drop them from the list.
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            fragmentTransaction.remove(fragment);
            try {
                fragmentTransaction.commitAllowingStateLoss();
            } catch (Exception e) {
                ToastUtility.showShort("关闭内容页发生错误");
            }
        }
    }


    /**
     * Reload goes through BaseFragment, so every fragment passed here, whether a tab root or a
     * stack top, must extend it or the cast throws ClassCastException; null is ignored.
     */
    public void reloadModalFragment(Fragment fragment) {
        if (fragment != null) {
            ((BaseFragment) fragment).reload();
        }
    }
}
