/*
 * Shows promotion templates in a grid, 50 per page, and lets the user open one, or open the detail
 * screen with no record once image-read permission is granted. init looks up the views, creates
 * one HUD that all loads share, binds an adapter to the empty promotionList and loads the first
 * page. Refresh, load-more and reload all go through loadPromotionList, which appends each page to
 * promotionList and passes the list to the adapter. The add button starts the permission request,
 * and its result callback checks login before opening the detail screen.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.os.Build;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShopPromotionFragment extends BaseFragment {
    private int totalRecords = 0;   //总记录数
    private final int pageSize = 50;    //每页记录数
    private int pageIndex = 1;

    private KProgressHUD hud;
    private GridView gridview;
    private List<Map> promotionList;
    private CommonAdapter<Map> adapter;

    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed; the AndroidX result API requires registration before the fragment is created.
     */
    private final ActivityResultLauncher<String> storagePermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGrant -> {
                // Login is checked only after permission is granted, so the permission prompt
                // appears even when the user is not logged in.
                if (isGrant) {
                    if (!StaticVariable.getLoginState()) {
                        ToastUtility.showShort("请先登录系统");
                        return;
                    }
                    getMainActivity().openPromotionDetailFragment(null);
                } else {
                    ClassFun.getInstance().showPermissionsDialog(context, "相册", true);
                }
            });

    @Override
    protected int layoutId() {
        return R.layout.fragment_shop_promotion;
    }

    @Override
    protected void init() {
        setTitle("推广素材");
        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_add);
        initView();
        // Created once and reused by every loadPromotionList call, so it must exist before the
        // first load.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        promotionList = new ArrayList<>();
        pageIndex = 1;
        // bindGridView must run before the first load because the success callback calls
        // adapter.setData on the existing adapter.
        bindGridView();
        loadPromotionList();
    }

    @Override
    protected void navRightClicked() {
        // Android 13 (API 33) and later request READ_MEDIA_IMAGES; older versions request
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            storagePermission.launch(Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            storagePermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void reload() {
        //重新加载数据
        pageIndex = 1;
        promotionList.clear();
        loadPromotionList();
    }

    private void initView() {
        gridview = getView().findViewById(R.id.gridview);

        RefreshLayout refreshLayout = (RefreshLayout) getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            promotionList.clear();
            loadPromotionList();
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Example with pageSize 50 and total 120: after three pages pageIndex is 4 and 150 >=
            // 120, so no more data is loaded.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadPromotionList();
                refreshlayout.finishLoadMore(1500);
            }
        });
    }

    private void loadPromotionList() {
        hud.show();
        // Filters to a fixed OrgNum and to rows owned by the current user or with IsSys=1; unlike
        // the orders list, there is no login check before the request.
        String strWhere = "OrgNum=#01# and (CusNum=#"+ StaticVariable.getUserNum() + "# or IsSys=1)";
        PagerFilter filter = new PagerFilter();
        filter.setStrWhere(strWhere);
        filter.setPageSize(pageSize);
        filter.setPageIndex(pageIndex);
        filter.setSortDirection(1);
        ApiUtils.getInstance().request("App_PaletteShareTemplate", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(result.Data);
                totalRecords = json.getIntValue("total");  //重新设置总记录数
                //json array --> List<Map>
                List<JSONObject> list = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                if (list != null && list.size() > 0){
                    promotionList.addAll(promotionList .size(), list);
                    pageIndex += 1;
                }
                // A non-empty list is pushed into the existing adapter; when the list is still
                // empty, bindGridView builds a new adapter over it.
                if (promotionList.size() > 0){
                    adapter.setData(promotionList);
                }else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
            }
        });
    }

    /**
     * Creates a new adapter over promotionList and attaches it with a click listener; each row
     * reads its values through Utility's converters.
     */
    private void bindGridView() {
        //绑定数据
        adapter = new CommonAdapter<Map>(context, R.layout.layout_promotionlist_item){
            @Override
            public void convert(ViewHolder holder, Map map, int position) {
                ImageView imageView = (ImageView) holder.getView(R.id.imageView);
                ClassFun.getInstance().imageFromUrl(imageView, Utility.myConvertToString(map.get("imageFileUrl")));
                holder.setText(R.id.textname, Utility.myConvertToString(map.get("name")));
                TextView stopFlagTextView = (TextView) holder.getView(R.id.textstopflag);
                // The unsigned check comes first, so an unsigned record shows the red unreviewed
                // label even if stopFlag is set; only a signed record that is not stopped shows
                // the blue active label.
                if (!Utility.myConvertBool(map.get("isSigned"))) {
                    stopFlagTextView.setText("未审核");
                    stopFlagTextView.setTextColor(ColorUtils.getColor(R.color.material_red));
                }else if (Utility.myConvertBool(map.get("stopFlag"))) {
                    stopFlagTextView.setText("已停用");
                    stopFlagTextView.setTextColor(ColorUtils.getColor(R.color.material_red));
                }else {
                    stopFlagTextView.setText("启用中");
                    stopFlagTextView.setTextColor(ColorUtils.getColor(R.color.material_blue));
                }
                TextView createTime = (TextView) holder.getView(R.id.textcreatetime);
                createTime.setVisibility(View.VISIBLE);
                // createTime is read as a long and formatted as yyyy-MM-dd HH:mm; the view is made
                // visible on every bind.
                createTime.setText(Utility.myConvertLongToDate(Utility.myConvertToLong(map.get("createTime")), "yyyy-MM-dd HH:mm"));
            }
        };
        adapter.setData(promotionList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            // The cast holds because the rows come from toJavaList(JSONObject.class).
            JSONObject info = ((JSONObject) parent.getAdapter().getItem(position));
            getMainActivity().openPromotionDetailFragment(info);
        });
    }

    /**
     * Declares the callback this fragment reaches through getMainActivity(), which passes either a
     * template record or null.
     */
    public interface ShopPromotionFragmentDelegate{
        public void openPromotionDetailFragment(JSONObject info);
    }
}
