/*
 * Shows goods priced for one room, with a two-button toggle choosing which room measurement the
 * quantities use. init sets up the navigation bar, finds the views and loads data, then wires the
 * toggle so each tap sets activeSegment to 0 or 1, recolours both buttons and reloads. LoadData
 * posts the room's roomFace and roomBack values with the segment as type, stores the returned
 * array in goodsList and rebinds the ListView. Each row computes whole units needed and their
 * total cost from room, so setArgs must run before init. The right nav button and row taps open a
 * WeChat mini program page tagged with the user number.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;

public class ShopUserProposalFragment extends BaseFragment {

    private ListView listView;
    private KProgressHUD hud;
    private Button toggleButtonface, toggleButtonback;

    /**
     * Supplies roomFace and roomBack, read both when building the request and when computing each
     * row's quantity.
     */
    private JSONObject room;
    private List<JSONObject> goodsList;
    /**
     * 0 makes rows use roomFace, 1 makes them use roomBack; it is also sent as the request's type.
     */
    private int activeSegment;  //选中分割按钮

    public ShopUserProposalFragment(){
    }
    public void setArgs(JSONObject iRoom) {
        room = iRoom;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_proposal;
    }

    @Override
    protected void init() {
        setTitle("商品比价");
        enableLeftButton("返回", 0);
        enableRightButton("超市",0);
        initView();
        // LoadData reads activeSegment synchronously, so this first load uses the value held
        // before the next line (0 on a fresh instance).
        LoadData();
        activeSegment = 0;
        setupSegmentedControl();
    }

    @Override
    protected void navRightClicked(){
        String goodsurl = String.format("/pages/index/index?cusnum=%s", StaticVariable.getUserNum());
        ClassFun.getInstance().LaunchWxMiniProgram(context,goodsurl,"MINI_PROGRAM_ORIGINAL_ID");
    }

    private void initView() {
        listView = getView().findViewById(R.id.listView);
        toggleButtonface = getView().findViewById(R.id.toggleButtonface);
        toggleButtonback = getView().findViewById(R.id.toggleButtonback);
    }

    private void setupSegmentedControl(){
        refreshSegmentedButtonColors(toggleButtonface,true);
        refreshSegmentedButtonColors(toggleButtonback,false);
        // A single listener serves both buttons; it tells them apart by identity, and either tap
        // triggers a full reload for the new segment.
        View.OnClickListener clickListenter = view -> {
            if(view ==toggleButtonface){
                activeSegment = 0;
                refreshSegmentedButtonColors(toggleButtonface,true);
                refreshSegmentedButtonColors(toggleButtonback,false);
            }else if(view==toggleButtonback){
                activeSegment = 1;
                refreshSegmentedButtonColors(toggleButtonface,false);
                refreshSegmentedButtonColors(toggleButtonback,true);
            }
            LoadData();
        };
        toggleButtonface.setOnClickListener(clickListenter);
        toggleButtonback.setOnClickListener(clickListenter);
    }

    /**
     * Selected buttons get white text on material_blue, unselected ones the reverse.
     */
    private void refreshSegmentedButtonColors(Button button,boolean selected){
        if(selected) {
            button.setTextColor(context.getColor(R.color.white));
            button.setBackgroundColor(context.getColor(R.color.material_blue));
        }
        else {
            button.setTextColor(context.getColor(R.color.material_blue));
            button.setBackgroundColor(context.getColor(R.color.white));
        }
    }

    private void LoadData() {
        // A new HUD is stored in the field on each load, and both callbacks dismiss whatever the
        // field holds when they run.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();
        // The anonymous JSONObject subclass fills the body at construction, copying the current
        // room values and segment.
        JSONObject param =new JSONObject(){{
            put("roomFace",room.get("roomFace"));
            put("roomBack",room.get("roomBack"));
            put("type",activeSegment);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, " Shop_user", "GoodsProposal", param, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                hud.dismiss();
                // Data is parsed as a JSON array whose elements become the per-row JSONObjects.
                JSONArray result = JSONObject.parseArray(apiResult.Data);
                goodsList = result.toJavaList(JSONObject.class);
                bindListView();
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("查询商品发生错误");
            }
        });

    }

    /**
     * Builds a fresh adapter on each load, so the previous rows are replaced rather than appended.
     */
    private void bindListView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context,R.layout.layout_goodsprosopallist_item) {
            @Override
            public void convert(ViewHolder holder, JSONObject item, int position) {
                double unit = item.getDoubleValue("unit");
                double retailPrice = item.getDoubleValue("retail_price");

                // Rounds up to whole units: roomFace 25 with unit 4.5 gives 25/4.5 = 5.56, so 6.
                // In double arithmetic a unit of 0 divides to Infinity or NaN instead of throwing.
                double qty = Math.ceil(room.getDoubleValue("roomFace")/unit);

                if (activeSegment == 1) {
                    qty = Math.ceil(room.getDoubleValue("roomBack")/unit);
                }
                // Continuing the example, 6 units at retail_price 119.9 gives 719.4, which the
                // %.0f format below shows as ¥719元.
                double totalPrice = qty*retailPrice;
                holder.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                holder.setText(R.id.textdesc,Utility.myConvertToString(item.get("goods_brief")));
                holder.setText(R.id.textspec,String.format("%.1fKG/桶",unit));
                holder.setText(R.id.textqty,String.format("%.0f桶",qty));
                holder.setText(R.id.textprice,String.format("¥%.2f元/桶",retailPrice));
                holder.setText(R.id.texttotal,String.format("¥%.0f元",totalPrice));
                ImageView imagePic = (ImageView) holder.getView(R.id.imagePic);
                ClassFun.getInstance().imageFromUrl(imagePic,Utility.myConvertToString(item.get("list_pic_url")));

                // The spec row and the goods row both open the same goods page, built from the
                // item id and the user number.
                holder.getView(R.id.linespec).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        String goodsurl = String.format("/pages/goods/goods?id=%d&cusnum=%s", item.getInteger("id"), StaticVariable.getUserNum());
                        ClassFun.getInstance().LaunchWxMiniProgram(context,goodsurl,"MINI_PROGRAM_ORIGINAL_ID");
                    }
                });
                holder.getView(R.id.linegoods).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        String goodsurl = String.format("/pages/goods/goods?id=%d&cusnum=%s", item.getInteger("id"), StaticVariable.getUserNum());
                        ClassFun.getInstance().LaunchWxMiniProgram(context,goodsurl,"MINI_PROGRAM_ORIGINAL_ID");
                    }
                });
            }
        };
        adapter.setData(goodsList);
        listView.setAdapter(adapter);
    }

}
