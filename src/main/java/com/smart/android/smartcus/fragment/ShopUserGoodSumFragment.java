/*
 * Shows paint consumption for one shop user. After setArgs supplies the user JSON, init sets the
 * title, buttons and progress HUD, binds the views and requests GoodsConsumeCal. Its response
 * fills room and colorList, which bindListView renders as four summary totals and one row per
 * colour sample. Tapping a row looks up the matching colour card and opens either its detail or
 * the scan view. The colour button opens the user's first coloured order, and the right button
 * hands room to the proposal screen.
 */
package com.smart.android.smartcus.fragment;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.modules.ColorCard;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.util.List;
import java.util.Map;

public class ShopUserGoodSumFragment extends BaseFragment {
    private TextView textroomface;
    private TextView textroomarea;
    private TextView textroomback;
    private TextView textsamplearea;
    private ListView listView;

    private KProgressHUD hud;
    /**
     * Precondition: set through setArgs before init runs, because init, loadData and
     * OpenOrderDetail all read its fields directly.
     */
    private JSONObject shopUser;

    /**
     * Both this and colorList are filled only by a successful GoodsConsumeCal response; until then
     * room is null, and that is what the right button would pass on.
     */
    private JSONObject room;
    private List<JSONObject> colorList;

    @Override
    protected void init() {
        // The ternary picks the key, not the value: an empty real_name makes the title show
        // nickname, otherwise real_name is shown.
        setTitle(shopUser.getString(Utility.isObjectNull(shopUser.getString("real_name")) ? "nickname" : "real_name"));

        enableLeftButton("\u8fd4\u56de",0);
        enableRightButton("\u6bd4\u4ef7",0);

        // Built once here and shared by loadData and viewColorDetail, which each show it and
        // dismiss it on every callback path.
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("\u8bf7\u7a0d\u5019")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("\u6b63\u5728\u52a0\u8f7d\u6570\u636e...");

        initView();
        loadData();
    }

    public void setArgs(JSONObject shopUser){
        this.shopUser=shopUser;
    }

    //比价
    @Override
    protected void navRightClicked(){
        // Passes the room object exactly as the server returned it.
        getMainActivity().openShopUserProposalFragment(room);
    }
    private void initView() {
        textroomface = (TextView) getView().findViewById(R.id.textroomface);
        textroomarea = (TextView) getView().findViewById(R.id.textroomarea);
        textsamplearea = (TextView) getView().findViewById(R.id.textsamplearea);
        textroomback = (TextView) getView().findViewById(R.id.textroomback);
        listView = (ListView) getView().findViewById(R.id.listView);

        getView().findViewById(R.id.btn_colour).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                OpenOrderDetail();
            }
        });
    }

    /**
     * @function:根据业主打开方案的调色订单
     */
    private void OpenOrderDetail(){
        // 添加查询条件
        String strWhere = "shopuser_id="+shopUser.getIntValue("id");

        // Requests a single record (page 1, size 1) of this user's coloured orders sorted on ID,
        // so the detail opened below is whichever order that sort puts first.
        PagerFilter pagerFilter = new PagerFilter() {
            {
                setStrWhere(strWhere);
                setSortField("ID");
                setSortDirection(0);
                setPageSize(1);
                setPageIndex(1);
            }
        };

        ApiUtils.getInstance().request("App_ColouredOrder", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                JSONObject obj = JSONObject.parseObject(apiResult.Data);
                List<JSONObject> listTemp = obj.getJSONArray("recordList").toJavaList(JSONObject.class);
                // An empty recordList only shows a toast; this request uses no HUD, so nothing
                // needs dismissing here.
                if (listTemp.size()>0) {
                    getMainActivity().openOrderDetail(listTemp.get(0),shopUser);
                }else{
                    ToastUtility.showLong("\u8be5\u65b9\u6848\u6ca1\u6709\u8c03\u8272\u8ba2\u5355");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                ToastUtility.showLong("\u6253\u5f00\u8ba2\u5355\u53d1\u751f\u9519\u8bef");
            }

        });
    }

    private void loadData() {
        hud.show();
        // The body carries only shopuser_id; the response is expected to hold a colorList array
        // and a room object.
        JSONObject obj = new JSONObject() {
            {
                put("shopuser_id", shopUser.getIntValue("id"));
            }
        };

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST,"Shop_user","GoodsConsumeCal",obj, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // Dismissed first, so the spinner closes before parsing and binding start.
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(apiResult.Data);
                colorList = json.getJSONArray("colorList").toJavaList(JSONObject.class);
                room = json.getJSONObject("room");
                bindListView();
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showLong("\u67e5\u8be2\u65b9\u6848\u4fe1\u606f\u53d1\u751f\u9519\u8bef!");
            }
        });
    }

    private void bindListView(){
        // The two areas are read with getIntValue and shown as whole numbers, while the two paint
        // amounts keep one decimal, e.g. a roomFace of 12.34 shows as 12.3.
        textroomarea.setText(String.format("\u603b\u4f7f\u7528\u9762\u79ef\uff1a%d m\u00b2",room.getIntValue("roomArea")));
        textsamplearea.setText(String.format("\u603b\u6d82\u5237\u9762\u79ef\uff1a%d m\u00b2",room.getIntValue("roomSampleArea")));
        textroomface.setText(String.format("\u9762\u6f06\u7528\u91cf(2\u904d)\uff1a%.1f KG",room.getDoubleValue("roomFace")));
        textroomback.setText(String.format("\u5e95\u6f06\u7528\u91cf(1\u904d)\uff1a%.1f KG",room.getDoubleValue("roomBack")));

        // Each row shows the sample name, a colour strip from hexString, the area rounded to whole
        // metres (12.6 shows as 13) and the weight to one decimal.
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_goodsconsumelist_item) {
            @Override
            public void convert(CommonAdapter<JSONObject>.ViewHolder viewHolder, JSONObject item, int position) {
                //用Utility.myConvertToString()，空值以空字符串方式返回
                viewHolder.setText(R.id.textnum, Utility.myConvertToString(item.get("sampleName")));
                viewHolder.setText(R.id.textarea, String.format("%.0f m\u00b2",item.getDoubleValue("area")));
                viewHolder.setText(R.id.textweight, String.format("%.1f KG",item.getDoubleValue("weight")));
                //设置颜色
                viewHolder.getView(R.id.linecolor).setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(item.getString("hexString")));
            }
        };
        // colorList is handed to the adapter as is, so the row order follows the server response.
        adapter.setData(colorList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The row object is read back from the adapter by position and is the same entry that
            // was bound to that row.
            JSONObject jobj=(JSONObject)parent.getAdapter().getItem(position);
            viewColorDetail(jobj);
        });
    }

    /**
     * @function:查看色卡详情
     */
    private void viewColorDetail(Map item){
        hud.show();
        PagerFilter pagerFilter = new PagerFilter() {
            {
                // Filters colour cards by the tapped row's sampleName, wrapped in the same #
                // delimiters that other string values in these filters use; only the first match
                // is fetched.
                setStrWhere("Name=#" + item.get("sampleName") + "#");
                setPageSize(1);
                setPageIndex(1);
            }
        };

        ApiUtils.getInstance().request("App_ColorCard", "ListExtend", pagerFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // A response with a non-zero Errno gets the same handling as a transport failure:
                // the HUD is dismissed and the same toast is shown.
                if (apiResult.Errno == 0) {
                    hud.dismiss();
                    JSONObject json = JSONObject.parseObject(apiResult.Data);
                    List<ColorCard> listTemp = json.getJSONArray("recordList").toJavaList(ColorCard.class);
                    if (listTemp != null && listTemp.size() != 0) {
                        // This object carries the card type number and name plus isPublished=true;
                        // only the openColorDetail branch uses it.
                        JSONObject obj = new JSONObject();
                        obj.put("number", listTemp.get(0).getCardTypeNum());
                        obj.put("name", listTemp.get(0).getCardTypeName());
                        obj.put("isPublished", true);
                        ColorCard card=listTemp.get(0);
                        // A stopFlag of 1 sends the user to the scan colour screen after a warning
                        // toast; any other value opens the full colour detail.
                        if (card.getStopFlag() == 1) {
                            ToastUtility.showShort("\u8be5\u8272\u5361\u53ef\u80fd\u5df2\u88ab\u505c\u7528\uff0c\u53ea\u80fd\u67e5\u770b\u4fe1\u606f\uff01");
                            getMainActivity().openScanColorFragment(listTemp.get(0));
                        } else {
                            getMainActivity().openColorDetail(obj,listTemp.get(0));
                        }
                    } else {
                        // Reached when no card matches the sample name.
                        ToastUtility.showShort("\u8be5\u8272\u5361\u53ef\u80fd\u5df2\u88ab\u5220\u9664\uff01");
                    }
                } else {
                    hud.dismiss();
                    ToastUtility.showShort("\u67e5\u8be2\u8272\u5361\u5931\u8d25\uff01");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                hud.dismiss();
                ToastUtility.showShort("\u67e5\u8be2\u8272\u5361\u5931\u8d25\uff01");
            }
        });
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_good_sum;
    }


    /**
     * Declares two host callbacks: closing a modal fragment with a flag saying whether data should
     * be passed back, and opening the price comparison for a room.
     */
    public interface ShopUserGoodSumFragmentDelegate {
        /**
         * 关闭全屏幕弹出界面
         *
         * @param fragment     fragmnet
         * @param needbackData 是否需要返回数据
         */
        void closeModalFragment(Fragment fragment, boolean needbackData);

        /**
         * 查看报价方案时传递的变量，需要进行比价时调用
         * @param room
         */
        void openShopUserProposalFragment(JSONObject room);
    }
}
