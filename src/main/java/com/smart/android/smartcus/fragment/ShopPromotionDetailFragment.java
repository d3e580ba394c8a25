/*
 * Lets the user create or edit a promotion template: a picture with a QR code, a title line with a
 * logo, a promoter name and a hotline drawn over it, plus on/off and review flags kept on the
 * server. setArgs must supply the record before init runs; loadData then fills the form from it
 * and downloads its picture into a local file. A new picture goes through a permission request, a
 * picker or camera screen, and a result handler that stores it in localFileLocation and sets
 * isUploadImage. Saving runs checkData, a confirmation dialog, an optional upload to object
 * storage and then savePromotion, which swaps in the server's copy of the record and removes a
 * replaced image. Previewing asks for write permission, downloads the stored picture and avatar,
 * and hands them to drawImage to compose the share image.
 */
package com.smart.android.smartcus.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.github.gzuliyujiang.wheelpicker.OptionPicker;
import com.hb.dialog.myDialog.ActionSheetDialog;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.CameraPreviewActivity;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.base.BaseFragment;
import com.smart.android.smartcus.base.MyOneLineView;
import com.smart.android.smartcus.modules.AlbumPhoto;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ImageHander;
import com.smart.android.smartcus.modules.ImageUtil;
import com.smart.android.smartcus.modules.OssObj;
import com.smart.android.smartcus.modules.StaticVariable;
import com.smart.android.smartcus.modules.TimeUtil;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The mutable JSONObject in promotion is both the source for the form and the body sent to the
 * server, so every request reads whatever savePromotion or enablePromotion last wrote into it.
 */
public class ShopPromotionDetailFragment extends BaseFragment {
    private KProgressHUD hud;
    private ImageView imageView;
    private EditText textname;
    private EditText textQcRedirectUrl;
    private EditText textqcPosX,textqcPosY,textqcSize;
    private EditText textUserTitle, textRemark, textfontsize,textfontcolor,texttitlePosX,texttitlePosY;
    private TextView textCreateTime;
    private CheckBox checkStopflag;
    /**
     * A null value marks a new template; savePromotion creates the object when needed, and
     * successful saves or state changes replace it with the record parsed from the server's reply.
     */
    private JSONObject promotion;
    private EditText textcusName,textmobile;
    /**
     * uploadFileUrl is the remote image address stored on the template; localFileLocation is a
     * local file copy used for checks and upload (a preview is written to a file of its own).
     */
    private String uploadFileUrl ="",localFileLocation ="";
    private Button btn_enable,btn_delete;
    private MyOneLineView textqctype ;
    /**
     * Holds the position in showDialog's five-entry list: 0 to 3 select a preset redirect address,
     * and 4 (or any other value read from the record) means a user-typed address; it is stored as
     * qcLinkType.
     */
    private int qctypeIndex=0;
    private LinearLayout linqcweburl,btnview;
    /**
     * isModi is passed to closeModalFragment so the presenting screen knows a save, enable or
     * delete succeeded. isNeedSaved is set by the two preview buttons just before preview() and
     * read later in viewPreviewImage's callbacks to choose between a gallery save and on-screen
     * viewing.
     */
    private boolean isModi = false,isNeedSaved = false;//是否有修改

    /**
     * Must be called before init, because init and initView branch on whether promotion is null to
     * pick add or edit mode.
     */
    public void setArgs(JSONObject promotion){
        this.promotion = promotion;
    }

    @Override
    protected int layoutId() {
        return R.layout.fragment_shop_promotion_detail;
    }

    @Override
    protected void init() {
        enableLeftButton("返回",0);
        initView();
        // This progress dialog is only built here and never shown; UploadPhoto replaces it with
        // its own instance before showing it.
        hud =   KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        if(promotion==null){
            setTitle("新增推广素材");
        }
        else {
            setTitle("编辑推广素材");
            // Runs after initView, so for a template whose cusNum is not the current user number
            // this replaces the save label set there with an empty one.
            if(!promotion.getString("cusNum").equals(StaticVariable.getUserNum())){
                enableRightButton("",0);
            }
            loadData();
        }
    }

    @Override
    protected void navLeftClicked() {
        KeyboardUtils.hideSoftInput(getView());
        // Passing isModi lets the caller decide whether to reload its list after this screen
        // closes.
        getMainActivity().closeModalFragment(self,isModi);
        super.navLeftClicked();
    }

    @Override
    protected void navRightClicked() {
        // Validation runs before the confirmation dialog. On confirm, a newly picked picture is
        // uploaded first and UploadPhoto calls savePromotion itself on success; otherwise the
        // record is saved with the existing uploadFileUrl.
        if(checkData()){
            MyAlertDialog myAlertDialog = new MyAlertDialog(context)  .builder()
                    .setTitle("保存素材")
                    .setMsg("新建或修改素材后，该素材需要重新审核。是否继续修改保存？")
                    .setPositiveButton("确认", v -> {
                                if(isUploadImage) {
                                    UploadPhoto();
                                }
                                else{
                                    savePromotion();
                                }

                    }).setNegativeButton("取消", v -> {
                    });
            myAlertDialog.show();

        }
    }
    /**
     * Binds the widgets and listeners and shows or hides controls by mode: system templates
     * (isSys) get no picture button and no save label, and new templates hide the enable/delete
     * bar until savePromotion reveals it after the first save.
     */
    private void initView() {

        imageView = (ImageView) getView().findViewById(R.id.imageView);
        textname = (EditText) getView().findViewById(R.id.textname);
        textQcRedirectUrl = (EditText) getView().findViewById(R.id.textQcRedirectUrl);
        textqcPosX = (EditText) getView().findViewById(R.id.textqcPosX);
        textqcPosY = (EditText) getView().findViewById(R.id.textqcPosY);
        textqcSize = (EditText) getView().findViewById(R.id.textqcSize);
        textUserTitle = (EditText) getView().findViewById(R.id.textUserTitle);
        texttitlePosX = (EditText) getView().findViewById(R.id.texttitlePosX);
        texttitlePosY = (EditText) getView().findViewById(R.id.texttitlePosY);

        textRemark = (EditText) getView().findViewById(R.id.textRemark);
        textfontsize = (EditText) getView().findViewById(R.id.textfontsize);
        textfontcolor = (EditText) getView().findViewById(R.id.textfontcolor);

        textCreateTime = (TextView) getView().findViewById(R.id.textCreateTime);
        checkStopflag = (CheckBox) getView().findViewById(R.id.checkStopflag);

        textcusName  = (EditText) getView().findViewById(R.id.textcusName);
        textmobile  = (EditText) getView().findViewById(R.id.textmobile);

        linqcweburl  = (LinearLayout) getView().findViewById(R.id.linqcweburl);

        textqctype   = (MyOneLineView)  getView().findViewById(R.id.textqctype);
        textqctype.initMine(R.mipmap.btn_update, "二维码跳转类型", "请选择", true);
        // A selection is applied through getQcTypeName, which also rewrites the redirect address
        // field.
        textqctype.setOnRootClickListener(view -> showDialog(), 0);

        if (promotion!=null&&Utility.myConvertBool(promotion.get("isSys"))){
            getView().findViewById(R.id.btn_addpic).setVisibility(View.GONE);
            enableRightButton(null,0);
        }
        else {
            enableRightButton("保存",0);
            getView().findViewById(R.id.btn_addpic).setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    addPic();
                }
            });
        }

        getView().findViewById(R.id.btn_preview).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Both preview buttons share one permission request; this flag later tells
                // viewPreviewImage to display the result rather than write it to the gallery.
                isNeedSaved = false;
                preview();
            }
        });
        getView().findViewById(R.id.btn_save).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Writing the composed picture to the gallery is only allowed for a stored
                // template that the server has marked isSigned.
                if (promotion==null){
                    ToastUtility.showShort("素材未审核上线，不能保存");
                    return;
                }
                if (!Utility.myConvertBool(promotion.get("isSigned"))){
                    ToastUtility.showShort("素材未审核上线，不能保存");
                    return;
                }
                isNeedSaved = true;
                preview();

            }
        });

        btnview = (LinearLayout) getView().findViewById(R.id.btnview);
        // btnview holds the enable and delete actions; savePromotion makes it visible once a new
        // template has been stored.
        if(promotion==null){
            btnview.setVisibility(View.GONE);
        }
        btn_delete = (Button)  getView().findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {

                    MyAlertDialog myAlertDialog = new MyAlertDialog(context)  .builder()
                            .setTitle("删除素材")
                            .setMsg("删除素材后，您所有客户将无法再访问该素材，是否真的要删除素材？")
                            .setPositiveButton("确认", view -> {
                                ShopPromotionDetailFragment.this.deletePromotion();

                            }).setNegativeButton("取消", view -> {
                            });
                    myAlertDialog.show();

            }
        });
        btn_enable = (Button)  getView().findViewById(R.id.btn_enable);
        // Wired for every template: a new one shows the button once it has been saved.
        btn_enable.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(checkData()) {
                    enablePromotion();
                }

            }
        });
        // New and system templates can be neither enabled nor deleted. The early return also skips
        // setting the enable button's label.
        if (promotion==null||promotion.getBoolean("isSys")){
            btn_enable.setVisibility(View.GONE);
            btn_delete.setVisibility(View.GONE);
            getView().findViewById(R.id.lineenable).setVisibility(View.GONE);
            getView().findViewById(R.id.linedele).setVisibility(View.GONE);
            return;
        }
        // The label names the action the button will perform: a running template (stopFlag false)
        // offers stopping, and a stopped one offers enabling.
        Boolean stopFlag = promotion.getBoolean("stopFlag");
        if(!stopFlag){
            btn_enable.setText("停用素材");
        }
        else {
            btn_enable.setText("启用素材");
        }

    }

    /**
     * The server record is deleted first, and the stored image object is removed only after the
     * server confirms, so a failed request leaves both in place.
     */
    private void deletePromotion(){
        if(promotion==null){
            ToastUtility.showShort("该素材不存在！");
            return;
        }

        ApiUtils.getInstance().request(ApiUtils.RequestMethod.DELETE, "App_PaletteShareTemplate", promotion, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {

                // The storage key is taken as everything after the first 23 characters of the
                // stored image address; savePromotion derives the key of a replaced image the same
                // way.
                String fileName =Utility.myConvertToString(promotion.get("imageFileUrl")).substring(23);//去掉图片域名前缀

                // With a null callback the outcome of the storage delete is not observed, and the
                // screen closes either way.
                OssObj.getInstance().deleteObject("tutue",fileName,null);

                ToastUtility.showShort("删除素材成功！");
                isModi = true;
                getMainActivity().closeModalFragment(self,isModi);

            }

            @Override
            public void failure(ApiResult result) {
                ToastUtility.showShort("删除素材失败！");

            }
        });

    }

    /**
     * Toggles stopFlag on the stored record. The flag is flipped in promotion before the PUT so
     * the request carries the new value, and restored in failure so the local copy matches the
     * server again. For example, stopFlag true becomes false; on success the checkbox is unchecked
     * and the button offers stopping.
     */
    private void enablePromotion(){
        if(promotion==null){
            ToastUtility.showShort("请先保存素材膈再启用");
            return;
        }
        // Only records the server has marked isSigned may change state; savePromotion always
        // writes isSigned false, so every edit must be reviewed again before it can be enabled.
        if(!promotion.getBoolean("isSigned")){
            ToastUtility.showShort("素材未审核，不能启用");
            return;
        }
        Boolean stopFlag = promotion.getBoolean("stopFlag");
        Boolean newstopFlag = !stopFlag;

        promotion.put("stopFlag",newstopFlag);
        ApiUtils.getInstance().request(ApiUtils.RequestMethod.PUT, "App_PaletteShareTemplate", promotion, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // The record from the reply replaces the local object, so later requests carry the
                // server's fields.
                promotion = JSONObject.parseObject(result.Data);

                checkStopflag.setChecked(newstopFlag);
                if(newstopFlag){
                    ToastUtility.showShort("停用素材成功");
                    btn_enable.setText("启用素材");
                }
                else {
                    ToastUtility.showShort("启用素材成功");
                    btn_enable.setText("停用素材");
                }
                isModi = true;
            }
            @Override
            public void failure(ApiResult result) {
                promotion.put("stopFlag",stopFlag);

                ToastUtility.showShort("保存状态发生错误");

            }
        });

    }
    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast, so the user
     * sees one problem at a time. The picture check uses localFileLocation, which for an existing
     * template is set only when loadData's download finishes; until then the picture message is
     * shown. Position and size fields only need to pass myIsNumberic, font size must also convert
     * to more than zero, and font colour only needs to be non-empty.
     */
    private boolean checkData(){
        if (textname.getText().length()==0){
            ToastUtility.showShort("素材名称不能为空");
            return false;
        }
        if (localFileLocation.length()==0){
            ToastUtility.showShort("必须上传图片");
            return false;
        }
        if (textQcRedirectUrl.getText().length()==0){
            ToastUtility.showShort("跳转网址不能为空");
            return false;
        }
        if (!RegexUtils.isURL(textQcRedirectUrl.getText())){
            ToastUtility.showShort("跳转网址格式不正确");
            return false;
        }
        if (textqcPosX.getText().length()==0 || !Utility.myIsNumberic(textqcPosX.getText().toString())){
            ToastUtility.showShort("X位置只能是不为空整数");
            return false;
        }
        if (textqcPosY.getText().length()==0||!Utility.myIsNumberic(textqcPosY.getText().toString())){
            ToastUtility.showShort("Y位置只能是不为空整数");
            return false;
        }
        if (textqcSize.getText().length()==0||!Utility.myIsNumberic(textqcSize.getText().toString())){
            ToastUtility.showShort("二维码宽高只能是不为空整数");
            return false;
        }

        if (textUserTitle.getText().length()==0){
            ToastUtility.showShort("推广语不能为空");
            return false;
        }
        if (textcusName.getText().length()==0){
            ToastUtility.showShort("推广人名称不能为空");
            return false;
        }

        if (textmobile.getText().length()==0){
            ToastUtility.showShort("加盟热线不能为空");
            return false;
        }
        // A number passes if it matches either RegexUtils' exact mobile pattern or its landline
        // pattern.
        if ( !RegexUtils.isMobileExact(textmobile.getText()) && !RegexUtils.isTel(textmobile.getText())) {
            ToastUtility.showLong("您输入的电话号码格式不正确");
            return false;
        }

        if (texttitlePosX.getText().length()==0||!Utility.myIsNumberic(texttitlePosX .getText().toString())){
            ToastUtility.showShort("推广语高度只能是不为空整数");
            return false;
        }
        if (texttitlePosY.getText().length()==0||!Utility.myIsNumberic(texttitlePosY.getText().toString())){
            ToastUtility.showShort("推广语高度只能是不为空整数");
            return false;
        }
        if (textfontsize.getText().length()==0||!Utility.myIsNumberic(textfontsize.getText().toString())
                ||Utility.myConvertInt(textfontsize.getText().toString())<=0){
            ToastUtility.showShort("字体大小只能是不为空整数");
            return false;
        }
        if (textfontcolor.getText().length()==0){
            ToastUtility.showShort("字体颜色只能是16进制颜色");
            return false;
        }
        return true;
    }

    /**
     * The picture download is asynchronous, so the text fields are filled before the bitmap and
     * its local copy exist.
     */
    private void loadData() {

        uploadFileUrl = promotion.getString("imageFileUrl");
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader(context);
        // The downloaded bitmap is copied to a timestamped local file so checkData and UploadPhoto
        // see a picture even if the user never picks a new one; isUploadImage stays false, so a
        // save keeps the remote address.
        asyncImageLoader.downloadImage(uploadFileUrl, 0, false, (bitmap, status) -> {
            if (bitmap != null) {
                localFileLocation = ImageUtil.saveImageToLocal(bitmap, "SmartCusPreviewImage" + System.currentTimeMillis());
                imageView.setImageBitmap(bitmap);
            }
        });


        textname.setText(promotion.getString("name"));
        textqcPosX.setText(String.valueOf(promotion.getIntValue("qcPosX")));
        textqcPosY.setText(String.valueOf(promotion.getIntValue("qcPosY")));
        textqcSize.setText(String.valueOf(promotion.getIntValue("qcSize")));
        textUserTitle.setText(promotion.getString("userTitle"));
        textRemark.setText(promotion.getString("remark"));

        textCreateTime.setText(TimeUtil.getTimeStr(promotion.getLongValue("createTime")));
        texttitlePosX .setText(String.valueOf(promotion.getIntValue("titlePosX")));
        texttitlePosY.setText(String.valueOf(promotion.getIntValue("titlePosY")));
        textfontsize.setText(String.valueOf(promotion.getIntValue("fontSize")));
        textfontcolor.setText(promotion.getString("fontColor"));
        checkStopflag.setChecked(promotion.getBoolean("stopFlag"));

        textcusName.setText(promotion.getString("cusName"));
        textmobile.setText(promotion.getString("cusMobile"));
        linqcweburl.setVisibility(View.GONE);

        // getQcTypeName hides or shows the custom address row and overwrites textQcRedirectUrl
        // with a preset value, so the stored address is written after it below; in the opposite
        // order the saved address would be replaced by the preset.
        qctypeIndex = promotion.getIntValue("qcLinkType");
        String  typename = getQcTypeName(qctypeIndex);
        textqctype.setRightText(typename);

        textQcRedirectUrl.setText(promotion.getString("qcRedirectUrl"));

    }
    /**
     * Each choice only requests a permission; the permission callbacks then open the picker or the
     * camera screen.
     */
    private void addPic() {


        new ActionSheetDialog(context)
                .builder()
                .setTitle("请选择")
                .addSheetItem("从相册打开", null,
                        which -> {
                            //选择图片
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // From API 33 (TIRAMISU) reading images needs
                                    // READ_MEDIA_IMAGES, and older releases use
                                    // READ_EXTERNAL_STORAGE.
                                    storageReadPermission.launch(Manifest.permission.READ_MEDIA_IMAGES);
                                }
                                else {
                                    storageReadPermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                                }

                        })
                .addSheetItem("拍照获取", null,
                        which -> {
                            //拍照获取
                            cameraPermission.launch(Manifest.permission.CAMERA);

                        })
                .show();


    }

    /**
     * Set by each of the three picture result handlers; navRightClicked reads it to decide whether
     * the picture must be uploaded before the record is saved.
     */
    private boolean isUploadImage = false;
    /**
     * The launchers are created in field initializers, so they are registered while the fragment
     * is being constructed, which AndroidX requires before the fragment is started. This one
     * receives the API 33 system photo picker result as an Intent carrying the image URI.
     */
    @SuppressLint("ObsoleteSdkInt")
    private final ActivityResultLauncher<Intent> openPhotoLauncher33 = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent == null) {
                return;
            }
            // The URI becomes a file path, and adjustBitmapOritation returns an upright bitmap
            // that is then saved and shown; the other two handlers follow the same sequence.
            String bitmapPath = AlbumPhoto.handleImgeOnKitKat(context, intent.getData());
            Bitmap bitmap = ClassFun.getInstance().adjustBitmapOritation(bitmapPath, true);
            if (bitmap != null) {
                localFileLocation = ImageUtil.saveImageToLocal(bitmap, "SmartCusPreviewImage" + System.currentTimeMillis());
                imageView.setImageBitmap(bitmap);
                isUploadImage = true;
            } else {
                ToastUtility.showShort("加载图片错误！");
            }

        }
    });
    //打开图片选择器 只允许选择 图片文件
    @SuppressLint("ObsoleteSdkInt")
    private final ActivityResultLauncher<String[]> openPhotoLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), result -> {
        if (result != null) {

            String bitmapPath = AlbumPhoto.handleImgeOnKitKat(context, result);
            Bitmap bitmap = ClassFun.getInstance().adjustBitmapOritation(bitmapPath, true);
                    if (bitmap != null) {
                        localFileLocation = ImageUtil.saveImageToLocal(bitmap, "SmartCusPreviewImage" + System.currentTimeMillis());
                        imageView.setImageBitmap(bitmap);
                        isUploadImage = true;
                    } else {
                        ToastUtility.showShort("加载图片错误！");
                    }

        } else {
            ToastUtility.showShort("打开图片发生错误!");
        }

    });

    // 拍照
    private final ActivityResultLauncher<Intent> takePhotoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {

        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent == null) {
                return;
            }
            String imagePath = intent.getStringExtra("ImagePath");
            Bitmap bitmap = ClassFun.getInstance().adjustBitmapOritation(imagePath, true);
            if (bitmap != null) {
                localFileLocation = ImageUtil.saveImageToLocal(bitmap, "SmartCusPreviewImage" + System.currentTimeMillis());
                imageView.setImageBitmap(bitmap);
                isUploadImage = true;
            } else {
                ToastUtility.showShort("加载图片错误！");
            }

        }
    });

    // 相册
    private final ActivityResultLauncher<String> storageReadPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent pickImages = new Intent(MediaStore.ACTION_PICK_IMAGES);
                openPhotoLauncher33.launch(pickImages);
            } else {
                openPhotoLauncher.launch(new String[]{"image/*"});
            }

        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "相册", true);
        }
    });

    // 相机
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            Intent intent = new Intent(context, CameraPreviewActivity.class);
            takePhotoLauncher.launch(intent);
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "相机", true);
        }
    });
    /**
     * Uploads the current local picture and, on success, calls savePromotion with uploadFileUrl
     * pointing at the new object; on failure the record is not saved.
     */
    private void UploadPhoto() {
        if (StringUtils.isEmpty(localFileLocation)) {
            ToastUtility.showShort("请选择图片！");
            return;
        }

        // The picture is reloaded from localFileLocation and passed through ResizeImage before
        // encoding, so the uploaded bytes come from this reprocessed bitmap, not from the bitmap
        // on screen.
        Bitmap bitmap = ImageHander.ResizeImage(BitmapFactory.decodeFile(localFileLocation));
        if (bitmap == null) {
            ToastUtility.showLong( "请选择图片");
            return;
        }
        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(ColorUtils.getColor(R.color.gray3))
                .setDetailsLabel("正在上传图片...");
        hud.show();

        byte[] images = ImageUtils.bitmap2Bytes(bitmap);
        if (images == null) {
            ToastUtility.showShort("上传图片错误！");
            return;
        }

        // Key layout is SmartColor/01/Promotion/smartcus-<user number>-<25 random characters>.jpg;
        // for user number 1001 that is SmartColor/01/Promotion/smartcus-1001-<25 characters>.jpg,
        // and the random part keeps repeated uploads by one user apart.
        String fileName = String.format("%s/%s/Promotion/smartcus-%s-%s.jpg",
                "SmartColor",
                "01",
                StaticVariable.getUserNum(),
                ClassFun.getInstance().getRandomString(25));
        OssObj.getInstance().uploadObjecctAsync("tutue", fileName, images, "image/jpeg", new OssObj.OssCallBack() {
            @Override
            public void onSuccess(InputStream it) {
                //上传成功
                //删除之前的,之前图片文件名称
                hud.dismiss();
                // uploadFileUrl has to be set before savePromotion runs, since that method copies
                // it into imageFileUrl.
                uploadFileUrl = String.format("%s/%s", "https://imgcdn.example", fileName);

                savePromotion();
            }

            @Override
            public void onFailure(String error) {
                hud.dismiss();
                ToastUtility.showShort("上传图片失败, " + error);
            }
        });


    }

    /**
     * The list order defines the qctypeIndex values 0 to 4 used by getQcTypeName and saved as
     * qcLinkType. The wheel always opens at position 0, whatever the current type is.
     */
    private void showDialog() {
        List<String> list = new ArrayList<>();
        list.add("申请顾问");
        list.add("涂料超市");
        list.add("智能配色");
        list.add("方案设计");
        list.add("其他链接");
        OptionPicker picker = new OptionPicker((AppCompatActivity) context);

        picker.setData(list);
        picker.setTitle("请选择对象");
        picker.setHeight(900);
        picker.setDefaultPosition(0);
        picker.setCanceledOnTouchOutside(false);
        picker.setOnOptionPickedListener((position, item) -> {

            qctypeIndex = position;
            String  typename = getQcTypeName(qctypeIndex);
            textqctype.setRightText(typename);
        });


        picker.show();
    }

    /**
     * Maps a link-type index to its label and, as a side effect, rewrites the address field.
     * Indexes 0 to 3 fill in a preset address and keep the custom row hidden, while 4 or any
     * unknown value shows the row and clears the field, so checkData then makes the user type a
     * valid address. For example, index 2 sets the third preset address and returns 智能配色.
     */
    private String getQcTypeName(int qctypeIndex ) {
        String  typename="";
        linqcweburl.setVisibility(View.GONE);
        switch (qctypeIndex){
            case 0:
                textQcRedirectUrl.setText("https://color.promo.example/applysales");

                typename="申请顾问";
                break;
            case 1:
                textQcRedirectUrl.setText("https://color.promo.example/tutueshop");

                typename="涂料超市";
                break;
            case 2:
                textQcRedirectUrl.setText("https://color.promo.example/smartcolor");

                typename="智能配色";
                break;
            case 3:
                textQcRedirectUrl.setText("https://color.promo.example/scheme");

                typename="方案设计";
                break;
            default:
                typename="其他链接";
                linqcweburl.setVisibility(View.VISIBLE);
                textQcRedirectUrl.setText("");
                break;
        }
        return typename;
    }

    /**
     * Copies every form field into promotion and sends it: PUT for an existing record, POST when
     * promotion was null. Each save writes stopFlag true and isSigned false, so an edited template
     * goes back to stopped and unreviewed, and createTime is reset to the current time. Number
     * fields go through myConvertInt after checkData has already checked them on the save path.
     */
    private void savePromotion() {
        ApiUtils.RequestMethod method = ApiUtils.RequestMethod.PUT;
        if (promotion == null) {
            method = ApiUtils.RequestMethod.POST;
            promotion = new JSONObject();
        }
        // Read before imageFileUrl is overwritten: the old image is deleted only once the server
        // record names the new one.
        String oldImageFileUrl = Utility.myConvertToString(promotion.get("imageFileUrl"));
        promotion.put("name",textname.getText().toString());
        // Matches the 01 segment that UploadPhoto puts into the storage key.
        promotion.put("orgNum", "01");
        promotion.put("cusNum",StaticVariable.getUserNum());
        promotion.put("imageFileUrl",uploadFileUrl);
        promotion.put("qcRedirectUrl",textQcRedirectUrl.getText().toString());
        promotion.put("qcPosX",Utility.myConvertInt(textqcPosX.getText().toString()));
        promotion.put("qcPosY",Utility.myConvertInt(textqcPosY.getText().toString()));
        promotion.put("qcSize",Utility.myConvertInt(textqcSize.getText() .toString()));
        promotion.put("userTitle",textUserTitle.getText().toString());

        promotion.put("cusName",Utility.myConvertToString(textcusName.getText() .toString()));
        promotion.put("cusMobile",Utility.myConvertToString(textmobile.getText() .toString()));

        promotion.put("createTime",System.currentTimeMillis());

        promotion.put("remark",textRemark.getText().toString());
        promotion.put("titlePosX",Utility.myConvertInt(texttitlePosX.getText().toString()));
        promotion.put("titlePosY",Utility.myConvertInt( texttitlePosY.getText().toString()));
        promotion.put("fontSize",Utility.myConvertInt(textfontsize.getText().toString()));
        promotion.put("fontColor", textfontcolor.getText().toString());
        promotion.put("stopFlag",true);
        promotion.put("qcLinkType",qctypeIndex);
        promotion.put("isSigned", false);
        promotion.put("isSys",false);

        ApiUtils.getInstance().request(method, "App_PaletteShareTemplate", promotion, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult result) {
                // After the first POST, promotion holds the server's record, so the next save uses
                // PUT.
                promotion = JSONObject.parseObject(result.Data);
                // The previous picture is removed only when one existed and it differs from the
                // address just saved; keeping the same picture leaves its object in place.
                if (!Utility.isObjectNull(oldImageFileUrl) && !oldImageFileUrl.equals(uploadFileUrl)) {
                    OssObj.getInstance().deleteObject("tutue",oldImageFileUrl.substring(23),null);//去掉图片域名前缀
                }
                ToastUtility.showShort("保存成功");
                // These reveal the enable and delete controls for a template that was new, and the
                // button offers enabling because the record was just saved as stopped.
                checkStopflag.setChecked(false);
                btn_enable.setText("启用素材");
                btn_enable.setVisibility(View.VISIBLE);
                btn_delete.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lineenable).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.linedele).setVisibility(View.VISIBLE);
                btnview.setVisibility(View.VISIBLE);
                isModi = true;
            }

            @Override
            public void failure(ApiResult result) {
                // the server record still names the old image
                promotion.put("imageFileUrl",oldImageFileUrl);
                ToastUtility.showShort("保存失败");

            }
        });
    }

    /**
     * Composing only starts in storageWritePermission's callback once WRITE_EXTERNAL_STORAGE is
     * granted.
     */
    private void  preview(){
                // 绘制二维码图片
                storageWritePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // 相册
    private final ActivityResultLauncher<String> storageWritePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            viewPreviewImage();
        } else {
            ClassFun.getInstance().showPermissionsDialog(context, "相册", true);
        }
    });

    /**
     * Validates the form, downloads the picture from uploadFileUrl (the stored remote copy, not
     * localFileLocation), then the user's avatar when the user info has one, and composes them
     * with drawImage. Drawing and display are posted to a main-looper Handler, so they run on the
     * main thread whatever thread the loader calls back on. isNeedSaved then chooses a gallery
     * save, or a temporary file opened full screen.
     */
    private void viewPreviewImage(){
        if(!checkData())  return;
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader(context);
        asyncImageLoader.downloadImage(uploadFileUrl, 0, false, (bm, status) -> {
            if(bm==null){
                ToastUtility.showShort("下载图片发生错误");
                return;
            }
            if(StaticVariable.getUserInfo()!=null&&!Utility.isObjectNull(StaticVariable.getUserInfo().getString("avatarUrl"))){
                 // A failed avatar download gives a null bmLogo, which drawImage replaces with the
                 // launcher icon.
                 asyncImageLoader.downloadImage(StaticVariable.getUserInfo().getString("avatarUrl"), 0, false, (bmLogo, status1) -> {
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(() -> {
                                Bitmap bitmap = drawImage(bm, bmLogo);
                                    if(bitmap!=null){
                                        if (isNeedSaved) {
                                            ImageUtil.saveImageToGallery(context, bitmap);
                                        } else {
                                            // 保存图片到本地
                                            String previewFile = ImageUtil.saveImageToLocal(bitmap, "SmartCusPreviewImage" + System.currentTimeMillis());
                                            if (previewFile!=null) {
                                                // 显示图片
                                                ImageUtil.viewBigImage(context, previewFile);
                                            }
                                        }
                                    }


                            });
                        } );
            }
            else {
                // Without an avatar address the same composition runs with the launcher icon as
                // the logo.
                Handler h = new Handler(Looper.getMainLooper());
                h.post(() -> {
                    Bitmap bitmap = drawImage(bm, null);
                    if(bitmap!=null){
                        if (isNeedSaved) {
                            ImageUtil.saveImageToGallery(context, bitmap);
                        } else {
                            // 保存图片到本地
                                String previewFile = ImageUtil.saveImageToLocal(bitmap, "SmartCusPreviewImage" + System.currentTimeMillis());
                            if (previewFile!=null) {
                                // 显示图片
                                ImageUtil.viewBigImage(context, previewFile);
                            }
                        }
                    }


                });
            }

        });

    }


    /**
     * Composes the share image at the photo's own size. Positions, QR size, font size and colour
     * come from the promotion record, while the title, promoter name and hotline text come from
     * the current edit fields, so position changes that have not been saved do not appear.
     */
    private Bitmap drawImage(Bitmap bmPhoto,Bitmap bmLogo) {
        // The QR payload is the redirect address with the current user number appended as cusnum;
        // for user 1001 it becomes <redirect address>?cusnum=1001.
        String qcurl = Utility.myConvertToString(promotion.getString("qcRedirectUrl"))+"?cusnum="+StaticVariable.getUserNum();
        int qrWidth = promotion.getIntValue("qcSize");
        Bitmap appLogo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        Bitmap qrBitmap  =   ClassFun.getInstance().createQRCodeWithLogo(qcurl, qrWidth, appLogo);
        // Crops a 7.5% margin from each side and keeps the central 85%: for qcSize 400 the crop
        // starts at (30,30) and is 340 by 340 pixels, and it is drawn at (qcPosX, qcPosY).
        Bitmap qrCropped =  ImageHander.ImageCropWithRect(qrBitmap,(int)(qrWidth*0.075),(int)(qrWidth*0.075),(int)(qrWidth*0.85),(int)(qrWidth*0.85));
        if(qrCropped==null) {
            ToastUtility.showShort("生成二维码失败");
            return null;
        }
        // The canvas is filled white first, so any transparent areas of the photo come out white.
        Bitmap bitmap = Bitmap.createBitmap(bmPhoto.getWidth(),bmPhoto.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);// 设置背景颜色


        canvas.drawBitmap(bmPhoto,0,0,null);
        canvas.drawBitmap(qrCropped,promotion.getIntValue("qcPosX"),promotion.getIntValue("qcPosY"),null);

        //需要绘制的文字
        int titlePosX = promotion.getIntValue("titlePosX");
        int titlePosY = promotion.getIntValue("titlePosY");
        int fontSize = promotion.getIntValue("fontSize");
        if(bmLogo==null){
            bmLogo  = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        }

        // The logo is scaled to a fontSize square at (titlePosX, titlePosY); the title starts 10
        // pixels to its right, with its baseline fontSize-8 below titlePosY. For example, fontSize
        // 40 at (20,100) puts the logo over x 20 to 60 and starts the text at x 70 with baseline
        // 132.
        Bitmap scaledLogo =Bitmap.createScaledBitmap(bmLogo,fontSize,fontSize, true);
        canvas.drawBitmap(scaledLogo,titlePosX,titlePosY,null);

        // The colour is parsed from the fontColor text by ColorSpaceHelper.
        int color = ColorSpaceHelper.getInstance().String2Color(promotion.getString("fontColor"));

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setColor(  color);
        paint.setTextSize(fontSize);
        String titleText=StaticVariable.getUserName()+textUserTitle.getText().toString();
        canvas.drawText(  titleText, titlePosX+fontSize+10,  titlePosY+fontSize-8, paint);

        paint.setStrokeWidth(2);
        paint.setColor(  color);
        // Name and hotline use a text size 16 smaller than the title and start at the full qcSize
        // width rather than the cropped width. With qcSize 400 at (50,600) they start at x 450,
        // which is 60 pixels past the visible code's right edge at 390, with baselines at 650 and
        // 700.
        paint.setTextSize(fontSize-16);
        String nameText=textcusName .getText().toString() ;
        canvas.drawText(  nameText, promotion.getIntValue("qcPosX")+qrWidth,  promotion.getIntValue("qcPosY")+50, paint);
        String hotlineText="加盟热线："+textmobile.getText().toString();
        canvas.drawText(  hotlineText, promotion.getIntValue("qcPosX")+qrWidth,  promotion.getIntValue("qcPosY")+100, paint);

        return  bitmap;
    }

}
