/*
 * Shows a paged grid of the user's palette inspirations, fetched by POST, with pull-to-refresh,
 * load-more and a keyword search panel. The refresh, search and reload paths clear myFeelingList
 * and reset pageIndex to 1 before calling loadData. Load-more calls loadData without clearing, so
 * the next page is appended to the rows already shown. The request callback appends the rows,
 * advances pageIndex and updates the count label. A tap on a grid item hands that row's object to
 * the main activity for its detail view.
 */
package com.smart.android.smartcus.fragment;

import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.Utility;

import java.util.ArrayList;
import java.util.List;

import scut.carson_ho.searchview.SearchView;

public class ColourFeelingListFragment extends BaseFragment {
    public interface ColourFeelingListFragmentDelegate {
        void openFeelingDetailFragment(JSONObject feelingObj);
    }

    //数据源列表
    private List<JSONObject> myFeelingList;
    //定义数据适配器对象
    private CommonAdapter<JSONObject> adapter;
    private KProgressHUD hud;
    //总个数
    private int totalRecords = 0;
    private final int pageSize = 20;
    //当前加载的页码
    private int pageIndex = 1;
    private TextView textFeelingSum;
    private GridView gridview;
    /**
     * Sent as app_userid, with unionId sent under its own name, on every request.
     */
    private int clientId = 0;
    private String unionId = "";

    /**
     * Both values are read by each loadData call, so setting them before init runs makes the first
     * page use them.
     */
    public void setArgs(int clientId, String unionId) {
        this.unionId = unionId;
        this.clientId = clientId;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_colour_feeling_list;
    }

    /**
     * initView must run before bindGridView, which attaches the adapter to the grid that initView
     * finds, and the list must exist before bindGridView gives it to the adapter.
     */
    @Override
    protected void init() {
        setTitle("灵感库");
        enableLeftButton("返回", 0);
        enableRightButton("", R.mipmap.icon_search);
        initView();
        myFeelingList = new ArrayList<>();
        pageIndex = 1;
        bindGridView();
        loadData();
    }

    @Override
    public void reload() {//加载Fragment,刷新数据
        myFeelingList.clear();
        pageIndex = 1;
        loadData();
    }

    private SearchView search_view;
    /**
     * Search term sent with each request; it is read from the search box when the panel closes
     * through the nav button or the search action, and the search back button sets it to an empty
     * string.
     */
    private String keyword;

    /**
     * Works as a toggle: a first tap only opens the search panel, and a tap while it is open
     * closes it and reloads page 1 filtered by the typed keyword. The search box's own search
     * action also routes here, so submitting while the panel is shown takes the second branch.
     */
    @Override
    protected void navRightClicked() {
        if (search_view.getVisibility() == View.GONE) {
            setSearchIsVisible(true);
        } else {
            setSearchIsVisible(false);
            keyword = search_view.getKeywordText();
            myFeelingList.clear();
            pageIndex = 1;
            loadData();
        }
    }

    /**
     * While searching, the grid, the count label and the main activity's radio group are hidden so
     * the search view fills the screen; closing hides the keyboard and shows all three again.
     */
    private void setSearchIsVisible(boolean flag) {
        if (flag) {
            search_view.setVisibility(View.VISIBLE);
            gridview.setVisibility(View.GONE);
            textFeelingSum.setVisibility(View.GONE);
            getMainActivity().mRadioGroup.setVisibility(View.GONE);
        } else {
            KeyboardUtils.hideSoftInput(getView());
            search_view.setVisibility(View.GONE);
            gridview.setVisibility(View.VISIBLE);
            textFeelingSum.setVisibility(View.VISIBLE);
            getMainActivity().mRadioGroup.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        textFeelingSum = getView().findViewById(R.id.textFeelingSum);
        gridview = getView().findViewById(R.id.gridview);
        RefreshLayout refreshLayout = getView().findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(refreshlayout -> {
            pageIndex = 1;
            myFeelingList.clear();
            loadData();
            // The refresh spinner closes after a fixed 1500 ms rather than when the request
            // answers.
            refreshlayout.finishRefresh(1500);
        });
        refreshLayout.setOnLoadMoreListener(refreshlayout -> {
            // Example: with a total of 45 and pageSize 20, after pages 1–3 pageIndex is 4 and
            // 3*20=60 is at least 45, so no more data is flagged; after pages 1–2 the product is
            // 40, which is below 45, so page 3 is loaded.
            if (totalRecords <= (pageIndex - 1) * pageSize) {
                refreshlayout.setNoMoreData(true);
            } else {
                loadData();
                refreshlayout.finishLoadMore(1500);
            }
        });

        search_view = getView().findViewById(R.id.search_view);
        search_view.setBackgroundColor(context.getColor(R.color.gray_little));
        search_view.setOnClickSearch(string -> navRightClicked());
        // Leaving search drops the keyword and reloads the first unfiltered page.
        search_view.setOnClickBack(() -> {
            setSearchIsVisible(false);
            keyword = "";
            myFeelingList.clear();
            pageIndex = 1;
            loadData();
        });

    }

    //加载数据
    private void loadData() {
        // A new progress dialog is built for each call and dismissed in both the success and the
        // failure callback.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject object = new JSONObject() {{
            put("app_userid", clientId);
            put("unionId", unionId);
            put("page", pageIndex);
            put("size", pageSize);
            put("keyword", keyword);
            put("needStopFlag", true);
            put("cusNum", StaticVariable.getUserNum());
        }};
        String url = "https://palette-service.example/api/palette";
        ApiUtils.getInstance().request(url, ApiUtils.RequestMethod.POST, "PaletteList", object, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                JSONObject backResult = JSONObject.parseObject(apiResult.Data);
                // The response must carry a data array; its rows are appended after the existing
                // ones, so each path that restarts at page 1 clears the list first to avoid
                // duplicates.
                List<JSONObject> dataResult = backResult.getJSONArray("data").toJavaList(JSONObject.class);
                totalRecords = backResult.getIntValue("total");
                if (dataResult != null && dataResult.size() > 0) {
                    myFeelingList.addAll(myFeelingList.size(), dataResult);
                    pageIndex++;
                }
                textFeelingSum.setText(String.format("共有 %s 个灵感", totalRecords));
                // A non-empty list is pushed into the existing adapter; an empty one rebuilds the
                // adapter and the item click listener through bindGridView.
                if (myFeelingList.size() > 0) {
                    adapter.setData(myFeelingList);
                } else {
                    bindGridView();
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
            }
        });
    }

    /**
     * Each cell shows the row's name, nickname and image, and a fixed query suffix is appended to
     * the image URL before loading.
     */
    private void bindGridView() {
        (adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_feelingfavlist_item) {
            @Override
            public void convert(ViewHolder viewHolder, JSONObject obj, int pos) {
                viewHolder.setText(R.id.textname, Utility.myConvertToString(obj.get("name")));
                viewHolder.setText(R.id.textnickname, Utility.myConvertToString(obj.get("nickname")));
                ImageView imageView = (ImageView) viewHolder.getView(R.id.imagefeeling);
                ClassFun.getInstance().imageFromUrl(imageView, Utility.myConvertToString(obj.get("fileUrl")) + "?x-oss-process=style/wechat");
                TextView textView = (TextView) viewHolder.getView(R.id.textsubcount);
                // A true stopFlag marks the item as unpublished in red; any other value shows it
                // as published in gray.
                if (Utility.myConvertBool(obj.get("stopFlag"))) {
                    textView.setText("未发布");
                    textView.setTextColor(Color.RED);
                } else {
                    textView.setText("已发布");
                    textView.setTextColor(ColorUtils.getColor(R.color.actionsheet_gray));
                }
            }
        }).setData(myFeelingList);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener((parent, view, position, id) -> {
            view.setSelected(true);
            // The row is read from the adapter at the tapped position and passed to the main
            // activity, which opens its detail view.
            JSONObject temp = (JSONObject) parent.getAdapter().getItem(position);
            getMainActivity().openFeelingDetailFragment(temp);
        });
    }
}
