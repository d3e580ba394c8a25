/*
 * Shows one shop user's colour scheme as a list of rooms and handles every action on it: loading
 * rooms, editing a room's area or name, removing a room, generating space and VR renderings,
 * publishing or unpublishing, and sharing. setArgs must supply shopUser before init runs, because
 * init and initView read it straight away. Rooms live in roomList, and bindGridView rebinds them
 * after each change. selectedRoom and colorList carry a room and its palette rows from the call
 * that launches a helper activity to the result launcher that posts the outcome. isModi records
 * whether any server write succeeded and is handed back when the modal closes.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.dominantcolors.Util;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.hb.dialog.myDialog.MyAlertInputDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.WebViewActivity;
import com.smart.android.smartcus.activity.ShopUserPaleteHelperActivity;
import com.smart.android.smartcus.activity.SpaceHelperActivity;
import com.smart.android.smartcus.activity.VRRoomConfigActivity;
import com.smart.android.smartcus.activity.VRRoomHelperActivity;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ImageUtil;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ShopUserSchemeFragment extends BaseFragment {
    public ShopUserSchemeFragment() {
    }

    private ListView listView;
    private JSONObject shopUser;
    private KProgressHUD hud;
    /**
     * Rooms returned by the scheme query. List positions match adapter positions, so each row's
     * click handlers look up their room by position.
     */
    private List<JSONObject> roomList;
    /**
     * The room that the pending dialog or helper activity works on. It is set before launching, so
     * that saveRoomArea, addSpaceSuccess and addVRROOMSuccess know which record to read or update
     * when their results arrive.
     */
    private JSONObject selectedRoom;
    private Button btn_sharepalette;
    /**
     * Becomes true after any successful server write and is passed to closeModalFragment, so the
     * host can tell whether the data changed while the modal was open.
     */
    private boolean isModi = false;
    /**
     * Palette rows of selectedRoom, filled by loadPaletteList. They are passed to the VR helpers
     * as an extra and sent as "sub" by addSpaceSuccess, so they must be loaded before either step.
     */
    private List<JSONObject> colorList;
    /**
     * Created lazily in onResume so it is registered only once; a non-null value also tells
     * onDetach that there is a receiver to unregister.
     */
    private BroadcastReceiver mBroadcastReceiver;

    @Override
    protected void init() {
        // The title prefers real_name and falls back to nickname when Utility.isObjectNull reports
        // real_name as empty.
        String nick = Utility.isObjectNull(shopUser.getString("real_name")) ? shopUser.getString("nickname") : shopUser.getString("real_name");
        this.setTitle(nick + "方案");
        this.enableLeftButton("返回", 0);
        this.enableRightButton("分享", 0);

        // One progress HUD is shared by most requests. showVRRoomConfig, addSpaceSuccess and
        // addVRROOMSuccess replace this field with HUDs that carry other labels, and later
        // hud.show() calls reuse whichever HUD was created last.
        this.hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");

        // initView has to run before LoadSchemeData, because the load callback binds rows into
        // listView.
        this.initView();
        this.LoadSchemeData();
    }

    @Override
    protected void navLeftClicked() {
        // isModi tells the host whether it needs to refresh after the modal closes.
        getMainActivity().closeModalFragment(this.self, isModi);
        super.navLeftClicked();
    }

    @Override
    protected void navRightClicked() {
        // Sharing is only allowed while the scheme is published. The flag may hold a boolean or
        // the 1/0 written by updateShopUserShareFlag, and fastjson's getBoolean reads both forms.
        if (!shopUser.getBoolean("isSchemeShared")) {
            ToastUtility.showLong("方案未发布，不能分享方案");
            return;
        }
        // Storage write permission is requested first. The storagePermission callback then loads
        // the first room's palette and starts the share.
        this.storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Must be called before the fragment initializes, because init reads shopUser immediately.
     */
    public void setArgs(JSONObject shopUser) {
        this.shopUser = shopUser;
    }

    private void initView() {
        listView = this.getView().findViewById(R.id.listView);
        Button btn_addpalette = this.getView().findViewById(R.id.btn_addpalette);
        btn_sharepalette = this.getView().findViewById(R.id.btn_sharepalette);

        // For a stopped user or a locked scheme, the two divider lines and the add and publish
        // buttons are hidden, so rooms can be viewed but not added or published.
        if (this.shopUser.getBoolean("stopFlag") || this.shopUser.getBoolean("islock_scheme")) {
            this.getView().findViewById(R.id.line1).setVisibility(View.GONE);
            this.getView().findViewById(R.id.line2).setVisibility(View.GONE);
            btn_addpalette.setVisibility(View.GONE);
            btn_sharepalette.setVisibility(View.GONE);
        }

        // The publish button also unpublishes. Its label follows isSchemeShared here, and
        // updateShopUserShareFlag and addPalette update it again.
        if (this.shopUser.getBoolean("isSchemeShared")) {
            btn_sharepalette.setText("取消发布");
        }

        btn_addpalette.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Ignores the click if the fragment has detached or the host activity is finishing
                // or destroyed, since launching an activity from that state is not possible.
                if (!isAdded() || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    return;
                }
                // A promoter_id of 0 means no adviser is assigned, and no scheme may be made for
                // this user.
                int promoter_id = Utility.myConvertInt(shopUser.get("promoter_id"));
                if (promoter_id == 0) {
                    ToastUtility.showLong("该业主没有指派顾问，不能制订方案");
                    return;
                }
                Intent intent = new Intent(context, ShopUserPaleteHelperActivity.class);
                intent.putExtra("shopUser", shopUser);
                // The helper returns the new palette in its result extras; addSchemelauncher reads
                // it and calls addPalette.
                addSchemelauncher.launch(intent);
            }
        });

        btn_sharepalette.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String title = "";
                String msg = "";
                boolean isSharing = false;
                // Publishing needs at least one room, and every room must have a space rendering,
                // a VR rendering and a cover image. The first room missing any of these ends the
                // check with a toast that names the room.
                if (!shopUser.getBoolean("isSchemeShared")) {
                    title = "发布方案";
                    msg = "发布方案后，业主将可以在小程序中查看和修改方案，是否确定要发布方案！";
                    isSharing = true;
                    if (roomList == null || roomList.size() == 0) {
                        ToastUtility.showShort("没有可以发布的内容");
                        return;
                    }

                    for (JSONObject room : roomList) {
                        if (Utility.isObjectNull(room.getString("spaceNum"))) {
                            String info = String.format("%s空间效果图未生成, 不能发布", room.getString("name"));
                            ToastUtility.showShort(info);
                            return;
                        }

                        if (Utility.isObjectNull(room.getString("vrRoomNum"))) {
                            String info = String.format("%sVR效果图未生成, 不能发布", room.getString("name"));
                            ToastUtility.showShort(info);
                            return;
                        }

                        if (Utility.isObjectNull(room.getString("fileUrl"))) {
                            String info = String.format("%sVR封面未上传, 不能发布", room.getString("name"));
                            ToastUtility.showShort(info);
                            return;
                        }
                    }
                } else {
                    title = "取消发布";
                    msg = "取消发布后，业主将不能在小程序中查看方案，是否确定取消发布！";
                }

                // Copied into a final local because the dialog lambda can only capture effectively
                // final values.
                final boolean isShare = isSharing;
                new MyAlertDialog(context).builder()
                        .setTitle(title)
                        .setMsg(msg)
                        .setPositiveButton("确定", v2 -> {
                            // isTiped is true here, so the user sees the success or error toast.
                            updateShopUserShareFlag(isShare, true);
                        })
                        .setNegativeButton("取消", v2 -> {
                        })
                        .show();
            }
        });

        this.getView().findViewById(R.id.btn_goodsum).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The paint-amount estimate requires at least one room, and every room must have a
                // VR rendering before the estimate screen opens.
                if (roomList == null || roomList.size() == 0) {
                    ToastUtility.showShort("请增加房间后再进行漆量估算");
                    return;
                }

                for (JSONObject room : roomList) {
                    if (Utility.isObjectNull(room.getString("vrRoomNum"))) {
                        String info = String.format("%s未设置VR效果图", room.getString("name"));
                        ToastUtility.showShort(info);
                        return;
                    }
                }
                getMainActivity().openShopUserGoodSumFragment(shopUser);
            }
        });
    }

    /**
     * Loads this shop user's rooms (the first page of up to 100, sorted by ID) and rebinds the
     * list. The HUD is dismissed in both callbacks.
     */
    private void LoadSchemeData() {
        this.hud.show();
        PagerFilter filter = new PagerFilter();
        // The filter is a raw where-clause string built from the user's numeric id.
        String strWhere = "shopuser_id=" + shopUser.getIntValue("id");
        filter.setStrWhere(strWhere);
        filter.setSortField("ID");
        filter.setSortDirection(1);
        filter.setPageSize(100);
        filter.setPageIndex(1);

        ApiUtils.getInstance().request(" Shop_user_PaletteMain", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(result.Data);
                // Replaces roomList with a new list. A room object held earlier, such as
                // selectedRoom, is no longer an element of roomList after a reload.
                roomList = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("查询方案发生错误");
            }
        });
    }

    /**
     * Creates a new adapter over roomList on every call. Every local change calls this rather than
     * notifying an existing adapter.
     */
    private void bindGridView() {
        CommonAdapter<JSONObject> adapter = new CommonAdapter<JSONObject>(context, R.layout.layout_shopuser_shceme_item) {
            @Override
            public void convert(ViewHolder helper, JSONObject item, int position) {
                ImageView imageView = (ImageView) helper.getView(R.id.imageView);
                if (!Utility.isObjectNull(item.get("fileUrl"))) {
                    String imgUrl = Utility.myConvertToString(item.get("fileUrl"));
                    // A random query value gives each bind a new URL, so a replaced cover stored
                    // at the same path is fetched again instead of being served from cache.
                    imgUrl += "?t=" + Math.random();
                    ClassFun.getInstance().imageFromUrl(imageView, imgUrl);
                }

                imageView.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The handlers read roomList.get(position) when clicked rather than
                        // capturing item, so they act on whichever room is at that position at
                        // click time.
                        getMainActivity().openPaletteDetailFragment(roomList.get(position).getString("oldPaletteNum"));
                    }
                });

                helper.setText(R.id.textname, Utility.myConvertToString(item.get("name")));
                // Area, painted area and price are shown as whole numbers; getIntValue yields 0
                // when a key is absent.
                helper.setText(R.id.textarea, String.format("房间面积：%dm²", item.getIntValue("area")));
                helper.setText(R.id.textdecoarea, String.format("涂刷面积：%dm²", item.getIntValue("decoArea")));
                helper.setText(R.id.textprice, String.format("预算价格：¥%d元", item.getIntValue("price")));

                helper.getView(R.id.lineheader).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Tapping the row header opens the room-area dialog for this room.
                        setRoomArea(roomList.get(position));
                    }
                });

                View btn_vr = helper.getView(R.id.btn_vr);
                btn_vr.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The first tap generates a VR rendering. Once vrRoomNum exists,
                        // viewRebuilPalette offers viewing or regenerating it, with type 1 meaning
                        // VR.
                        if (Utility.isObjectNull(roomList.get(position).get("vrRoomNum"))) {
                            createVRRoomHtml(roomList.get(position));
                        } else {
                            viewRebuilPalette(roomList.get(position), 1);
                        }
                    }
                });

                View btn_space = helper.getView(R.id.btn_space);
                btn_space.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Same pattern for the space rendering, with type 0. createSpaceHtml
                        // itself refuses to proceed until the room has a VR rendering.
                        if (Utility.isObjectNull(roomList.get(position).get("spaceNum"))) {
                            createSpaceHtml(roomList.get(position));
                        } else {
                            viewRebuilPalette(roomList.get(position), 0);
                        }
                    }
                });

                View btn_del = helper.getView(R.id.btn_del);
                btn_del.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        new MyAlertDialog(context).builder()
                                .setTitle("移除房间")
                                .setMsg("移除房间后，该房间的空间和VR效果图也一并删除，数据将不可恢复，是否确定要移除该房间？")
                                .setPositiveButton("确定", v2 -> {
                                    delRoom(roomList.get(position));
                                })
                                .setNegativeButton("取消", v2 -> {
                                })
                                .show();
                    }
                });

                View btn_rename = helper.getView(R.id.btn_rename);
                btn_rename.setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        renamePalette(roomList.get(position));
                    }
                });

                // In a locked or stopped scheme, delete and rename are hidden and the colour
                // button is made visible, so only viewing stays available.
                if (shopUser.getBoolean("islock_scheme") || shopUser.getBoolean("stopFlag")) {
                    helper.getView(R.id.btn_del).setVisibility(View.GONE);
                    helper.getView(R.id.btn_rename).setVisibility(View.GONE);
                    helper.getView(R.id.btn_color).setVisibility(View.VISIBLE);
                }

                helper.getView(R.id.btn_color).setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // The path carries the room id, the shop user id twice (as shopuser_id and
                        // as userId) and the customer number from StaticVariable.
                        String miniPath = String.format("/pages/color/palette/palette?paletteId=%d&shopuser_id=%d&userId=%d&cusnum=%s",
                                roomList.get(position).getIntValue("id"),
                                shopUser.getInteger("id"),
                                shopUser.getIntValue("id"),
                                StaticVariable.getUserNum());
                        ClassFun.getInstance().LaunchWxMiniProgram(context, miniPath, "YOUR_MINI_PROGRAM_ID");
                    }
                });
            }
        };

        adapter.setData(roomList);
        listView.setAdapter(adapter);
    }

    /**
     * Downloads the cover of the first row in the given list and hands the bitmap to sendShare. If
     * the download yields a null bitmap, only a toast is shown.
     */
    private void share(List<JSONObject> roomList) {
        this.hud.show();
        AsyncImageLoader imgLoader = new AsyncImageLoader(context);

        String fileUrl = roomList.get(0).getString("fileUrl");
        imgLoader.downloadImage(fileUrl, 0, false, (bitmap, imageTag) -> {
            hud.dismiss();
            if (bitmap != null) {
                sendShare(bitmap, roomList);
            } else {
                ToastUtility.showShort("下载分享图片发生错误");
            }
        });
    }

    /**
     * Builds a mini-program path and a web URL for the case page and composes the share image:
     * cover, colour strip, then a QR code. It saves the image locally and opens the share sheet.
     * If saving returns null, nothing is shown.
     */
    private void sendShare(Bitmap bitmap, List<JSONObject> roomList) {
        // In this path userId is the promoter's id, not the shop user's.
        String miniPath = String.format("/pages/color/case/case?userId=%d&shopuser_id=%d&cusnum=%s&mobile=%s",
                shopUser.getIntValue("promoter_id"),
                shopUser.getInteger("id"),
                StaticVariable.getUserNum(),
                shopUser.getString("mobile"));

        String webUrl = String.format("https://color.paintapp.example/case?shopuser_id=%d&userId=%d&cusnum=%s&mobile=%s",
                shopUser.getInteger("id"),
                shopUser.getInteger("promoter_id"),
                StaticVariable.getUserNum(),
                shopUser.getString("mobile"));

        String title = String.format("%s 的家配色方案", shopUser.getString("nickname"));

        Bitmap newBitmap = drawColorImage(roomList, bitmap);
        // The QR code added to the image encodes webUrl, so scanning it opens the web version of
        // the case.
        newBitmap = ImageUtil.getQcCodePic(context, webUrl, newBitmap);

        //图片保存到本地
        String imageUrl = ImageUtil.saveImageToLocal(newBitmap, "smartcus_shareImage_case");
        if (imageUrl == null) {
            return;
        }

        ShareAsMiniProgramFragment fragment = ShareAsMiniProgramFragment.newInstance("https://www.paintapp.example", title, "业主方案", imageUrl, miniPath, webUrl, "YOUR_MINI_PROGRAM_ID");
        fragment.show(fragmentManager, "qccode");
    }

    /**
     * Appends a 250-pixel strip of up to six colour swatches below the cover. Example: a
     * 1080-pixel-wide cover and 4 rows give itemWidth = (1080 - 3*3) / 4 = 1071 / 4 = 267 with
     * integer division.
     */
    private Bitmap drawColorImage(List<JSONObject> roomList, Bitmap bitmap) {
        int maxCount = Math.min(roomList.size(), 6);
        int itemWidth = (bitmap.getWidth() - 3 * (maxCount - 1)) / maxCount;
        int height = 250;

        Bitmap colorBmp = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(colorBmp);
        canvas.drawColor(Color.WHITE);

        for (int i = 0; i < maxCount; i++) {
            // Rows whose L value is 0 are skipped. Their slot stays white, and later swatches keep
            // their own positions.
            if (roomList.get(i).getDoubleValue("l") != 0) {
                // The row's Lab values are built under ColorSpaceHelper.illuminant and passed
                // through LightCompensate before conversion to a display colour. The text colour
                // is chosen to contrast with that colour.
                LAB oldLab = new LAB(ColorSpaceHelper.illuminant, roomList.get(i).getDoubleValue("l"), roomList.get(i).getDoubleValue("a"), roomList.get(i).getDoubleValue("b"));
                LAB newLab = ClassFun.getInstance().LightCompensate(oldLab, true);
                int color = ColorSpaceHelper.getInstance().Lab2Color(newLab);
                int fontColor = Util.getTextColorForBackground(color);


                Paint boxPaint = new Paint();
                boxPaint.setStyle(Paint.Style.FILL);
                boxPaint.setColor(color);
                // Slot i starts at i * (itemWidth + 3), and the swatch spans left + 3 to left +
                // itemWidth, leaving a 3-pixel white gap before each one. With itemWidth 267, i =
                // 1 gives left 270 and a rectangle from 273 to 537.
                int left = i * (itemWidth + 3);
                // The swatch is 247 pixels tall, leaving a thin white band at the bottom of the
                // 250-pixel strip.
                Rect rect = new Rect(left + 3, 0, left + itemWidth, 247);
                canvas.drawRect(rect, boxPaint);

                Paint textPaint = new Paint();
                textPaint.setAntiAlias(true);
                textPaint.setStrokeWidth(3);
                textPaint.setColor(fontColor);
                textPaint.setTextSize(24);

                String colorString = ColorSpaceHelper.getInstance().Color2String(color).toUpperCase();
                int textwidth = ImageUtil.getTextWidth(textPaint, colorString);
                // The hex code is centred in the slot width, with its baseline at y = 60; the
                // label below uses size 30 and baseline y = 220.
                canvas.drawText(colorString, rect.left + (itemWidth - textwidth) / 2, 60, textPaint);


                textPaint.setTextSize(30);
                String subRemark = roomList.get(i).getString("subRemark");
                // When subRemark is empty, the label falls back to a 1-based index, so the third
                // swatch reads "#3".
                if (Utility.isObjectNull(subRemark)) {
                    subRemark = "#" + (i + 1);
                }
                textwidth = ImageUtil.getTextWidth(textPaint, subRemark);
                canvas.drawText(subRemark, rect.left + (itemWidth - textwidth) / 2, 220, textPaint);
            }
        }

        // Output height is the cover height plus a 3-pixel gap plus the 250-pixel strip, and the
        // strip is drawn at y = cover height + 3.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + height + 3, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        canvas.drawBitmap(colorBmp, 0f, bitmap.getHeight() + 3, null);

        return newBitmap;
    }

    /**
     * Input must be non-empty and numeric. On invalid input, return skips dismiss, so the dialog
     * stays open for correction.
     */
    private void setRoomArea(JSONObject room) {
        MyAlertInputDialog myAlertInputDialog = new MyAlertInputDialog(context)
                .builder()
                .setTitle("请输入")
                .setEditText("房间面积, 单位：m²");

        myAlertInputDialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(myAlertInputDialog.getResult())) {
                ToastUtility.showLong("房间面积不能为空!");
                return;
            }

            if (!Utility.myIsNumberic(myAlertInputDialog.getResult())) {
                ToastUtility.showLong("房间面积只能是数字!");
                return;
            }

            KeyboardUtils.hideSoftInput(v);
            // Must be set before saveRoomArea, which reads the room id from selectedRoom.
            selectedRoom = room;
            // The input is parsed as a double and then truncated, so "12.7" becomes 12 and "0.5"
            // becomes 0, which saveRoomArea then rejects.
            saveRoomArea(Double.valueOf(myAlertInputDialog.getResult()).intValue());
            myAlertInputDialog.dismiss();

        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            myAlertInputDialog.dismiss();
        });
        myAlertInputDialog.show();
    }

    private void saveRoomArea(int area) {
        if (area <= 0) {
            ToastUtility.showLong("房间面积不能小于或等于零!");
            return;
        }

        // Only the room id and the new area are posted.
        JSONObject params = new JSONObject() {{
            put("roomid", selectedRoom.getIntValue("id"));
            put("area", area);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "ModifyRoomArea", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                isModi = true;
                // Reloads the whole room list instead of patching the local row.
                LoadSchemeData();
                ToastUtility.showShort("修改房间面积成功！");
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("修改房间面积发生错误！" + result.Errmsg);
            }
        });
    }

    /**
     * setCancelable(false) keeps the dialog open until a button is pressed, and an empty name
     * keeps it open with a toast.
     */
    private void renamePalette(JSONObject room) {
        MyAlertInputDialog myAlertInputDialog = new MyAlertInputDialog(context)
                .builder()
                .setTitle("请输入")
                .setEditText("房间名称")
                .setCancelable(false);

        myAlertInputDialog.setPositiveButton("确认", v -> {
            if (Utility.isObjectNull(myAlertInputDialog.getResult())) {
                ToastUtility.showLong("房间名称不能为空!");
                return;
            }

            KeyboardUtils.hideSoftInput(v);
            savePalette(myAlertInputDialog.getResult(), room);
            myAlertInputDialog.dismiss();
        }).setNegativeButton("取消", v -> {
            KeyboardUtils.hideSoftInput(v);
            myAlertInputDialog.dismiss();
        });
        myAlertInputDialog.show();
    }

    private void savePalette(String roomName, JSONObject room) {
        // The room is copied through a JSON round trip, so changing the name in params leaves the
        // local room unchanged until the server accepts it.
        JSONObject params = JSONObject.parseObject(room.toJSONString());
        params.put("name", roomName);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user_PaletteMain", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // Even in the success callback, Errno is checked; only 0 updates the local name
                // and rebinds.
                if (result.Errno == 0) {
                    room.put("name", roomName);
                    bindGridView();
                    isModi = true;
                } else {
                    ToastUtility.showShort("修改房间名称发生错误！");
                }
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("修改房间名称发生错误！" + result.Errmsg);
            }
        });
    }

    /**
     * Fetches the existing VR room's samples and opens VRRoomConfigActivity with colorList, the
     * samples and the VR room record, marked as already configured. Its result goes to
     * vrroomlauncher, as the VR helper's does.
     */
    private void showVRRoomConfig(String vrRoomNum) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        hud.show();

        JSONObject params = new JSONObject() {{
            put("vrRoomNum", vrRoomNum);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "App_VRRoom", "getVRRoomSamples", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                JSONObject json = JSONObject.parseObject(result.Data);
                List<JSONObject> sampleList = json.getJSONArray("vrItems").toJavaList(JSONObject.class);

                Intent intent = new Intent(context, VRRoomConfigActivity.class);
                intent.putExtra("paletteList", (Serializable) colorList);
                intent.putExtra("sampleList", (Serializable) sampleList);
                intent.putExtra("vrroom", (Serializable) json.get("vrRoom"));
                intent.putExtra("isFinishedConfig", true);
                intent.putExtra("isNeedShare", false);
                vrroomlauncher.launch(intent);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
            }
        });
    }

    /**
     * Loads the room's palette into colorList. If there is more than one colour and a VR room
     * already exists, the existing room is reconfigured; otherwise VRRoomHelperActivity builds a
     * new one. Both paths report back through vrroomlauncher.
     */
    private void createVRRoomHtml(JSONObject room) {
        selectedRoom = room;
        loadPaletteList(room.getString("number"), new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The callback can arrive after the fragment has left its activity, when launching
                // would fail.
                if (!isAdded()) {
                    return;
                }
                JSONObject json = JSONObject.parseObject(result.Data);
                colorList = json.getJSONArray("recordList").toJavaList(JSONObject.class);

                if (colorList.size() > 1 && !Utility.isObjectNull(room.get("vrRoomNum"))) {
                    showVRRoomConfig(Utility.myConvertToString(room.get("vrRoomNum")));
                } else {
                    Intent intent = new Intent(context, VRRoomHelperActivity.class);
                    intent.putExtra("paletteList", (Serializable) colorList);
                    intent.putExtra("isNeedShare", false);
                    vrroomlauncher.launch(intent);
                }
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showLong("查询房间色卡发生错误！" + result.Errmsg);
            }
        });
    }

    /**
     * A space rendering requires a VR rendering first. The palette loaded here stays in colorList,
     * and addSpaceSuccess sends it once the helper returns.
     */
    private void createSpaceHtml(JSONObject room) {
        selectedRoom = room;
        if (Utility.isObjectNull(this.selectedRoom.getString("vrRoomNum"))) {
            ToastUtility.showShort("请先生成VR效果图再生成空间图");
            return;
        }

        loadPaletteList(this.selectedRoom.getString("number"), new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                if (!isAdded() || ((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                    return;
                }
                JSONObject json = JSONObject.parseObject(result.Data);
                colorList = json.getJSONArray("recordList").toJavaList(JSONObject.class);

                // SpaceHelperActivity gets no palette extra; the palette stays in colorList for
                // the result handler.
                Intent intent = new Intent(context, SpaceHelperActivity.class);
                intent.putExtra("isNeedShare", false);
                spacelauncher.launch(intent);
            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showLong("查询房间色卡发生错误！" + result.Errmsg);
            }
        });
    }

    /**
     * type 0 is a space rendering and 1 is VR, as passed by the row buttons. Regenerating calls
     * the same create method as a first tap.
     */
    private void viewRebuilPalette(JSONObject room, int type) {
        new MyAlertDialog(context).builder()
                .setTitle("请选择")
                .setMsg("效果图已经生成过")
                .setPositiveButton("查看效果图", v -> {
                    openPaletteMiniProgram(room, type);
                })
                .setNegativeButton("重新生成", v -> {
                    if (type == 0) {
                        createSpaceHtml(room);
                    } else {
                        createVRRoomHtml(room);
                    }
                })
                .show();
    }

    /**
     * Space renderings and already-shared VR renderings open the case page in the mini program. VR
     * renderings not yet shared open in a web view instead.
     */
    private void openPaletteMiniProgram(JSONObject room, int type) {
        if (!isAdded()) {
            return;
        }

        if (type == 0) {
            String miniPath = String.format("/pages/color/case/case?userId=%d&shopuser_id=%d&cusnum=%s",
                    shopUser.getIntValue("promoter_id"),
                    shopUser.getIntValue("id"),
                    StaticVariable.getUserNum());

            ClassFun.getInstance().LaunchWxMiniProgram(context, miniPath, "YOUR_MINI_PROGRAM_ID");
        } else {
            if (!Utility.myConvertBool(room.get("isShared"))) {
                Intent intent = new Intent(context, WebViewActivity.class);
                // The VR page URL is built from a base, a fixed "01" segment, the room's
                // shopuser_id and the room number.
                String vrUrl = String.format("%s/VRRoom/ShopUserVR/%s/%s/%s/index.html",
                        "https://vr.paintapp.example",
                        "01",
                        Utility.myConvertInt(room.get("shopuser_id")),
                        Utility.myConvertToString(room.get("number")));
                intent.putExtra("title", Utility.myConvertToString(room.get("name")) + "VR效果");
                intent.putExtra("vrUrl", vrUrl);
                startActivity(intent);
            } else {
                String miniPath = String.format("/pages/color/case/case?userId=%d&shopuser_id=%d&cusnum=%s",
                        shopUser.getIntValue("promoter_id"),
                        shopUser.getIntValue("id"),
                        StaticVariable.getUserNum());

                ClassFun.getInstance().LaunchWxMiniProgram(context, miniPath, "YOUR_MINI_PROGRAM_ID");
            }
        }
    }

    /**
     * Locked rooms are refused before any request is made. When the deletion leaves no rooms, the
     * scheme is unpublished without a toast (isTiped false), because an empty scheme cannot be
     * published.
     */
    private void delRoom(JSONObject room) {
        if (room.getBoolean("isLocked")) {
            ToastUtility.showLong("该房间已经被锁定，不能删除");
            return;
        }

        this.hud.show();

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user_PaletteMain", "DeletePalette", room, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                isModi = true;
                hud.dismiss();
                // The room is dropped from the local list and the list is rebound, without
                // reloading from the server.
                roomList.remove(room);
                if (roomList.size() == 0) {
                    updateShopUserShareFlag(false, false);
                }
                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("移除房间错误");
            }
        });
    }

    /**
     * Loads a room's palette rows: rows matching the number with StopFlag 0, sorted by SubId,
     * first page of up to 50. The HUD is dismissed before the result is forwarded to the caller's
     * callback.
     */
    private void loadPaletteList(String number, ApiUtils.ApiCallBack callback) {
        this.hud.show();
        String strWhere = "Number=#" + number + "# and StopFlag=0";
        PagerFilter filter = new PagerFilter() {{
            setStrWhere(strWhere);
            setSortField("SubId");
            setSortDirection(0);
            setPageSize(50);
            setPageIndex(1);
        }};

        ApiUtils.getInstance().request("Shop_user_PaletteMain", "ListExtend", filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                callback.success(result);
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                callback.failure(result);
            }
        });
    }

    /**
     * Posts a new room built from the helper's palette map: its number and file URL, plus this
     * user's id and the customer number.
     */
    private void addPalette(Map palette) {
        this.hud.show();
        JSONObject params = new JSONObject() {{
            put("number", palette.get("number"));
            put("clientNum", StaticVariable.getUserNum());
            put("shopuser_id", shopUser.getIntValue("id"));
            put("fileUrl", palette.get("fileUrl"));
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, " Shop_user_PaletteMain", "AddPalette", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                // Only the local flag and the button label are reset to unpublished here; no flag
                // update is sent. The reload then shows the new room.
                shopUser.put("isSchemeShared", false);
                btn_sharepalette.setText("发布方案");
                LoadSchemeData();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort("增加房间发生错误");
            }
        });
    }

    /**
     * Sends the space number from the helper result together with colorList as "sub". On success
     * the new spaceNum is recorded on selectedRoom and the list is rebound without a reload.
     */
    private void addSpaceSuccess(Map space) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在生成效果图...");
        hud.show();

        JSONObject params = new JSONObject();
        params.put("spaceNum", space.get("number"));
        params.put("sub", colorList);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "CreateSpace", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                isModi = true;

                selectedRoom.put("spaceNum", space.get("number"));
                bindGridView();
                ToastUtility.showLong("生成效果图成功");
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

    /**
     * Posts the VR room number and its items. The response supplies figures that are copied onto
     * selectedRoom: price, roomArea as area, vrRoomArea, and totalDecoArea as decoArea.
     */
    private void addVRROOMSuccess(Map vrRoom, List<Map> vrList) {
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在生成VR效果图...");
        hud.show();

        JSONObject params = new JSONObject();
        params.put("vrRoomNum", vrRoom.get("number"));
        params.put("vrItems", vrList);

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, " Shop_user", "CreateVRRoom", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                isModi = true;

                JSONObject json = JSONObject.parseObject(result.Data);

                selectedRoom.put("vrRoomNum", vrRoom.get("number"));
                selectedRoom.put("price", Utility.myConvertInt(json.getIntValue("price")));
                selectedRoom.put("area", Utility.myConvertInt(json.getIntValue("roomArea")));
                selectedRoom.put("vrRoomArea", Utility.myConvertInt(json.getIntValue("vrRoomArea")));
                selectedRoom.put("decoArea", Utility.myConvertInt(json.getIntValue("totalDecoArea")));
                ToastUtility.showLong("生成效果图成功");
                bindGridView();
            }

            @Override
            public void failure(ApiResult result) {
                hud.dismiss();
                ToastUtility.showShort(result.Errmsg);
            }
        });
    }

    /**
     * Writes the flag into shopUser as 1 or 0 before the request and PUTs the whole shopUser
     * record. isTiped controls whether toasts are shown.
     */
    private void updateShopUserShareFlag(boolean shareFlag, boolean isTiped) {
        this.hud.show();
        this.shopUser.put("isSchemeShared", shareFlag ? 1 : 0);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "Shop_user", shopUser, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                hud.dismiss();
                isModi = true;
                String msg = shareFlag ? "发布方案成功" : "取消发布成功";
                if (shareFlag) {
                    btn_sharepalette.setText("取消发布");
                    // After publishing, a message is sent to the owner only when a weixin_formid
                    // is present.
                    if (!Utility.isObjectNull(shopUser.getString("weixin_formid"))) {
                        sendMsgToShopUser();
                    }
                } else {
                    btn_sharepalette.setText("发布方案");
                }

                if (isTiped) {
                    ToastUtility.showShort(msg);
                }
            }

            @Override
            public void failure(ApiResult result) {
                // the server keeps the old flag, so this screen does too
                shopUser.put("isSchemeShared", shareFlag ? 0 : 1);
                if (isTiped) {
                    ToastUtility.showShort(result.Errmsg);
                }
                hud.dismiss();
            }
        });
    }

    /**
     * Notifies the owner with a link to the mini program's index page. On success, pushmessage,
     * weixin_formid and feedbackId are cleared locally, so a later publish finds no weixin_formid
     * and sends nothing.
     */
    private void sendMsgToShopUser() {
        String miniPath = "pages/index/index?userId=" + shopUser.getIntValue("id") + "&cusnum=" + StaticVariable.getUserNum();

        JSONObject params = new JSONObject() {{
            put("userInfo", shopUser);
            put("sender", StaticVariable.getUserName());
            put("title", "装修方案完成");
            put("message", "打开小程序查看详情");
            put("page", miniPath);
        }};

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.POST, "Shop_user", "ReplyWxMsgToClient", params, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                shopUser.put("pushmessage", "");
                shopUser.put("weixin_formid", "");
                shopUser.put("feedbackId", 0);
            }

            @Override
            public void failure(ApiResult result) {

            }
        });
    }

    /**
     * Launchers are created in field initializers so they are registered while the fragment is
     * constructed, which registerForActivityResult requires. When permission is granted, there
     * must be at least one room; only the first room's palette is loaded and shared.
     */
    private final ActivityResultLauncher<String> storagePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            if (roomList == null || roomList.size() == 0) {
                ToastUtility.showShort("没有可以分享的内容");
                return;
            }
            loadPaletteList(roomList.get(0).getString("number"), new ApiUtils.ApiCallBack() {
                @Override
                public void success(ApiResult result) {
                    JSONObject json = JSONObject.parseObject(result.Data);
                    List<JSONObject> palettelist = json.getJSONArray("recordList").toJavaList(JSONObject.class);
                    share(palettelist);
                }

                @Override
                public void failure(ApiResult result) {
                    ToastUtility.showShort(result.Errmsg);
                }
            });
        } else {
            // When permission is denied, a dialog explaining the storage permission is shown
            // instead.
            ClassFun.getInstance().showPermissionsDialog(context, "读写存储卡", true);
        }
    });

    /**
     * An OK result carrying a "palette" extra gets the customer number added and is passed to
     * addPalette; other results are ignored.
     */
    private final ActivityResultLauncher<Intent> addSchemelauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultIntent = result.getData();
            if (resultIntent == null) {
                return;
            }

            Bundle data = result.getData().getExtras();
            if (data != null && data.get("palette") != null) {
                Map palette = (Map) data.get("palette");
                palette.put("clientNum", StaticVariable.getUserNum());
                addPalette(palette);
            }
        }
    });

    /**
     * Reads the "space" extra and hands it to addSpaceSuccess, which also relies on the
     * selectedRoom and colorList set by createSpaceHtml.
     */
    private final ActivityResultLauncher<Intent> spacelauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultIntent = result.getData();
            if (resultIntent == null) {
                return;
            }

            Bundle data = result.getData().getExtras();
            if (data != null) {
                Map space = (Map) data.getSerializable("space");
                addSpaceSuccess(space);
            }
        }
    });

    /**
     * Both VRRoomHelperActivity and VRRoomConfigActivity report here, with the VR room in "room"
     * and its items in "vrItems".
     */
    private final ActivityResultLauncher<Intent> vrroomlauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultIntent = result.getData();
            if (resultIntent == null) {
                return;
            }

            Bundle data = result.getData().getExtras();
            if (data != null) {
                Map vrroom = (Map) data.get("room");
                List<Map> vrList = (List<Map>) data.get("vrItems");
                addVRROOMSuccess(vrroom, vrList);
            }
        }
    });

    @Override
    protected int layoutId() {
        return R.layout.fragment_shopuser_scheme;
    }

    /**
     * The receiver is registered once, on first resume, and stays registered through pauses, so a
     * cancel broadcast from the VR config page reaches it while that page is in front.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Cancelling configuration of an existing VR room falls back to building a new
                    // one in VRRoomHelperActivity, using the colorList already loaded.
                    if ("com.android.smart.smartcolor.cancelconfigvr".equals(action)) {
                        try {
                            // The intent is built from the context passed to onReceive. Any
                            // exception from launching is logged rather than thrown.
                            Intent helperIntent = new Intent(context, VRRoomHelperActivity.class);
                            helperIntent.putExtra("paletteList", (Serializable) colorList);
                            helperIntent.putExtra("isNeedShare", false);
                            vrroomlauncher.launch(helperIntent);
                        } catch (Exception e) {
                            LogUtils.eTag("hhhhh", e.toString());
                        }
                    }
                }
            };

            // 设置接收广播的类型
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.android.smart.smartcolor.cancelconfigvr");

            // 注册广播监听器（只注册一次，配置页在前台时也要收到，onDetach时注销）
            context.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Balances the registration made in onResume, so the receiver does not outlive the fragment's
     * attachment to its context.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mBroadcastReceiver != null) {
            context.unregisterReceiver(mBroadcastReceiver);
        }
    }
}
