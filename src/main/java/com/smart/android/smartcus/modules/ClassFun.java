/*
 * Collects the app's assorted helpers behind one lazily created singleton: a private "config"
 * preferences store, image loading and conversion, QR code drawing, hashing and random strings,
 * WeChat sharing, IP-based location lookup, push and SMS requests, POI calls, and color and
 * phone-number formatting. The object keeps no state of its own. Shared state lives in two places:
 * the "config" preferences, used by saveSharedPre, readSharedPre, deleteSharedPre, userAutoLogin
 * and alertPermissionMessage, and StaticVariable, which GetNetIp and getIPLocation fill with the
 * IP, city and coordinates. Network methods hand a callback to ApiUtils or WXLogin and report
 * through the caller's callback or a toast, and GetNetIp starts a second lookup from inside its
 * own response handler. Helpers build on each other: createQRCodeWithLogo falls back to
 * generateQcCodeBitmap, and each WeChat share compresses its thumbnail through bmpToByteArray.
 */
package com.smart.android.smartcus.modules;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.ams.common.util.StringUtil;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.hb.dialog.myDialog.MyAlertDialog;
import com.huawei.agconnect.apms.APMS;
import com.huawei.agconnect.apms.custom.CustomTrace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.IMapCallBack;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.LCHab;
import com.smart.android.smartcus.wxapi.WXLogin;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;

import okhttp3.Response;

/**
 * A process-wide singleton whose only field is its own instance, so each method depends only on
 * its arguments, the "config" preferences, StaticVariable and the library singletons it calls.
 */
public class ClassFun {
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile ClassFun classFun = null;

    public static ClassFun getInstance(){
        if(classFun==null){
            synchronized (ClassFun.class){
                // The second null check inside the lock stops two threads that both passed the
                // first check from each creating an instance.
                if(classFun==null)
                    classFun = new ClassFun();
            }
        }
        return classFun;
    }

    /**
     * Private so getInstance is the only way to obtain the object.
     */
    private ClassFun(){}

    /**
     * 菜单的性能检测
     */
    public void appMenuTrace(String name,String value){
        // The trace is named by the caller and is started and stopped within this one call, so
        // each call reports one event: the counter named by value goes up by 1, with the
        // upper-cased device brand and the login mode attached as properties.
        CustomTrace customTrace = APMS.getInstance().createCustomTrace(name);
        customTrace.start();
        customTrace.incrementMeasure(value, 1);
        customTrace.putProperty("手机品牌", android.os.Build.BRAND.toUpperCase());
        if(StaticVariable.getLoginState())
            customTrace.putProperty("访问模式","登录访问");
        else
            customTrace.putProperty("访问模式","匿名访问");
        customTrace.stop();
    }

    public void appPagesTrace(String str){
        // Same one-shot pattern as appMenuTrace, but the login state becomes the measure name
        // instead of a property, so logged-in and anonymous visits are counted separately.
        CustomTrace customTrace = APMS.getInstance().createCustomTrace(str);
        customTrace.start();
        if(StaticVariable.getLoginState())
            customTrace.incrementMeasure("登录访问", 1);
        else
            customTrace.incrementMeasure("匿名访问", 1);
        customTrace.stop();
    }
    /**
     * 数据自动登录
     */
    public void userAutoLogin(Context context, final IMapCallBack callBack){
        // Credentials come from the same "config" preferences that saveSharedPre writes;
        // readSharedPre gives "" for a missing key, which the check below treats as absent.
        String mobile = readSharedPre(context,"userLoginMobile");
        String password = readSharedPre(context,"userLoginPassword");
        // Fails without any network call when either value is missing, so the caller still gets
        // exactly one failure callback.
        if(Utility.isObjectNull(mobile) || Utility.isObjectNull(password)){
            callBack.failure("用户名或密码为空");
            return;
        }
        // The inner callback only relays the result, so the caller sees the map or message from
        // getUserInfoByMobile unchanged.
        WXLogin.getInstance().getUserInfoByMobile(WXLogin.loginByMobileAction.login, mobile, password, new IMapCallBack() {
            @Override
            public void success(Map map) {
                callBack.success(map);
            }

            @Override
            public void failure(String msg) {
                callBack.failure(msg);
            }
        });
    }

    /**
     * 保存配置变量
     */
    public void saveSharedPre(final Context context, String key, String value){
        // A value that Utility.isObjectNull rejects removes the key instead of storing it, so a
        // later readSharedPre returns "" rather than an old value.
        if(Utility.isObjectNull(value))
            deleteSharedPre(context, key);
        else {
            SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // the new value, so an immediate readSharedPre sees it.
            editor.apply();
        }

    }

    /**
     * 读取配置变量
     */
    public String readSharedPre(final Context context, String key){
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // A missing key yields "" rather than null, so callers can call string methods on the
        // result directly.
        return preferences.getString(key,"");
    }

    /**
     * 删除配置变量
     */
    public void deleteSharedPre(final Context context, String key){
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        // commit writes synchronously, unlike the apply in saveSharedPre, so the removal is on
        // disk when this returns.
        editor.commit();
    }

    /**
     * 加载图片地址
     * @param imageView
     * @param url
     */
    public void imageFromUrl(ImageView imageView,String url){
        // Shows the loading drawable while fetching and the nopic drawable for an empty URI or a
        // failed load. The view is cleared first so a recycled ImageView does not briefly show its
        // previous picture.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading) // resource or drawable
                .showImageForEmptyUri(R.drawable.nopic) // resource or drawable
                .showImageOnFail(R.drawable.nopic) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .resetViewBeforeLoading(true)
                .build();
        ImageLoader.getInstance().displayImage(url,imageView,options);
    }

    /**
     * Same options as the two-argument overload, except that cache switches memory and disk
     * caching together, so a caller can force a fresh download.
     */
    public void imageFromUrl(ImageView imageView,String url,boolean cache){
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading) // resource or drawable
                .showImageForEmptyUri(R.drawable.nopic) // resource or drawable
                .showImageOnFail(R.drawable.nopic) // resource or drawable
                .cacheInMemory(cache)
                .cacheOnDisk(cache)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .resetViewBeforeLoading(true)
                .build();
        ImageLoader.getInstance().displayImage(url,imageView,options);
    }

    /**
     * 获取随机字符串长度
     */
    public String getRandomString(int length){
        // 62 symbols (lowercase, uppercase and digits), each index drawn uniformly per character
        // by a new Random. A length of 0 or less returns "".
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 获取字符的MD5值
     * @param source
     * @return
     */
    public String getMD5Str(String source){
        MessageDigest digest = null;
        try{
            // A failure to get the digest or to encode the text is reported by returning null, so
            // callers must check for null.
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(source.getBytes("UTF-8"));
        }catch(NoSuchAlgorithmException e){
            System.out.println("NoSuchAlgorithmException caught!");
            return null;
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
            return null;
        }
        // The MD5 digest is always 16 bytes.
        byte[] bytes = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a signed byte into 0 to 255 before hex conversion, and
            // single-digit results get a leading zero, so each byte gives exactly two lowercase
            // hex characters. For example, byte -10 becomes "f6" and byte 10 becomes "0a". The
            // full string is always 32 characters.
            if(Integer.toHexString(0xFF & bytes[i]).length()==1)
                sb.append("0").append(Integer.toHexString(0xFF & bytes[i]));
            else
                sb.append(Integer.toHexString(0xFF & bytes[i]));
        }
        return sb.toString();
    }

    /**
     * 将Bitmap转换位base64
     * @param bitmap
     * @return
     */
    public String bitmapToBase64(Bitmap bitmap) {
        // A null result from ImageUtils.bitmap2Bytes is passed through as a null string.
        byte[] result = ImageUtils.bitmap2Bytes(bitmap);
        if(result!=null)
            return Base64.encodeToString(result, Base64.DEFAULT);
        return null;
    }

    /**
     * 将Base64转成Bitmap
     * @param BitmapStr
     * @return
     */
    public Bitmap base64ToBitmap(String BitmapStr) {
        // Base64.decode throws IllegalArgumentException on malformed input.
        byte[] bitmapArray = Base64.decode(BitmapStr, Base64.DEFAULT);
        return ImageUtils.bytes2Bitmap(bitmapArray);
    }

    /**
     * 生成二维码
     * @param codes_content
     * @param widthAndHeight
     * @return
     */
    public Bitmap generateQcCodeBitmap(String codes_content,int widthAndHeight){
        // Encodes the text as a QR module matrix already sized by the library to widthAndHeight on
        // each side, then copies it into a pixel array row by row.
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hst = new HashMap<>();
        // The UTF-8 hint lets non-ASCII text, such as Chinese, be encoded.
        hst.put(EncodeHintType.CHARACTER_SET,"utf-8");
        try {
            //转换成二进制数据
            BitMatrix matrix = writer.encode(codes_content, BarcodeFormat.QR_CODE, widthAndHeight, widthAndHeight,hst);
            //生成分辨率为 widthAndHeight* widthAndHeight 分辨率的bitmap对象
            int[] pixels = new int[widthAndHeight * widthAndHeight];
            // The index y * widthAndHeight + x lays pixels out row-major, matching the stride
            // passed to createBitmap. For a 200-pixel code, point (3, 2) goes to index 403.
            for (int y = 0; y < widthAndHeight; y++) {
                for (int x = 0; x < widthAndHeight; x++) {
                    if (matrix.get(x, y)) {	//对应个的数据位true时，对应位置的像素点设置为黑色，反之设置为白色
                        // 0 is black in RGB_565, which has no alpha channel, and 0xffffffff is
                        // white.
                        pixels[y * widthAndHeight + x] = 0;
                    } else {
                        pixels[y * widthAndHeight + x] = 0xffffffff;
                    }
                }
            }
            return Bitmap.createBitmap(pixels, 0, widthAndHeight, widthAndHeight, widthAndHeight, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only when the encoder throws WriterException.
        return null;
    }

    /**
     * 用于处理图片旋转问题
     * @param file
     * @param adjust
     * @return
     */
    public Bitmap adjustBitmapOritation(String file, boolean adjust){
        // A null or empty path returns null before any decoding.
        if(Utility.isObjectNull(file)) return null;
        // Decodes the file bounded by the screen size, so a large photo is loaded at reduced size.
        Bitmap bitmap = ImageUtils.getBitmap(file, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        // With adjust false, the picture is returned as decoded, ignoring its orientation tag.
        if(!adjust)
            return bitmap;

        ExifInterface exif = null;
        // If the EXIF block cannot be read, exif stays null and degree stays 0, so the bitmap is
        // returned unrotated instead of the call failing.
        try {
            exif = new ExifInterface(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int degree = 0;
        if(exif!=null){
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three pure rotations are handled; mirrored or undefined orientations keep
            // degree 0 and leave the bitmap unchanged.
            switch(ori){
                case ExifInterface.ORIENTATION_ROTATE_90: degree = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degree = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degree = 270; break;
            }
        }
        if(degree!=0){
            //旋转图片
            Matrix m = new Matrix();
            m.postRotate(degree);
            // Builds a new rotated bitmap. At 90 or 270 degrees the width and height swap, so a
            // 4000x3000 decode becomes 3000x4000.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    /**
     * 获取版本号
     * @param context
     * @return
     */
    public String getLocalVersionName(final Context context){
        // These defaults give "1.0.0" if the package lookup fails.
        String versionName = "1.0";
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(),0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Joins name and code with a dot, so name "2.3" with code 15 yields "2.3.15".
        return versionName+"."+versionCode;
    }

    /**
     * 是否点在多边形内
     * @param pt 点
     * @param poly 多边形
     * @return
     */
    public boolean PtInPolygon(Point pt, ArrayList<Point> poly){
        // Ray casting: counts how many polygon edges a horizontal ray from pt toward larger x
        // crosses. An odd count means the point is inside.
        int iSum, iCount, iIndex;
        double dLon1 = 0,dLon2 = 0,dLat1 = 0,dLat2 = 0,dLon;
        // Fewer than three vertices cannot enclose an area, so such input is always outside.
        if(poly.size()<3)
            return false;
        iSum = 0;
        iCount = poly.size();
        for (iIndex = 0; iIndex < iCount; iIndex++){
            // The last vertex is paired with the first to close the polygon, so the list need not
            // repeat its first point.
            if(iIndex==iCount-1){
                dLon1 = poly.get(iIndex).x;
                dLat1 = poly.get(iIndex).y;
                dLon2 = poly.get(0).x;
                dLat2 = poly.get(0).y;
            }
            else {
                dLon1 = poly.get(iIndex).x;
                dLat1 = poly.get(iIndex).y;
                dLon2 = poly.get(iIndex + 1).x;
                dLat2 = poly.get(iIndex + 1).y;
            }
            //以下语句判断A点是否在边的两端点的水平平行线之间，在则可能有交点
            if (((pt.y >= dLat1) && (pt.y < dLat2)) || ((pt.y >= dLat2) && (pt.y < dLat1))){
                // Keeps the divisor in the formula below nonzero.
                if (Math.abs(dLat1 - dLat2) > 0){
                    //得到 A点向右射线与边的交点的x坐标：
                    dLon = dLon1 - ((dLon1 - dLon2) * (dLat1 - pt.y)) / (dLat1 - dLat2);
                    // 如果交点在A点右侧，则射线与边的全部交点数加一：
                    if (dLon > pt.x)
                        iSum++;
                }
            }
        }
        // Worked example with square (0,0),(10,0),(10,10),(0,10) and pt (5,5). Only edges x=10 and
        // x=0 span y=5, crossing at x=10 and x=0. Only 10 lies right of 5, so iSum is 1 and the
        // point is inside.
        return iSum % 2 == 1;
    }

    /**
     * 将bitmap转换为byte, 逐步降低质量压缩，直到小于needSize或质量降到20
     * @param bitmap 缩略图
     * @return
     */
    private byte[] bmpToByteArray(Bitmap bitmap, final int needSize){
        // Starts with a lossless PNG at full quality and switches to JPEG only if that is larger
        // than needSize.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        int option = 100;
        //循环判断如果压缩后图片是否大于needSize,大于继续压缩
        while (output.toByteArray().length>needSize && option!=10){
            // reset empties the stream so each size check measures only the newest encoding.
            output.reset(); //重置output即清空output
            bitmap.compress(Bitmap.CompressFormat.JPEG,option,output);
            option = option - 10;
        }
        return output.toByteArray();
    }

    /**
     * 微信分享图片
     * @param context
     * @param bmp
     * @param description
     * @param scene 0:微信，1：朋友圈
     */
    public void WXsharePic(Context context, Bitmap bmp, String description, int scene){
        // Installation is checked through the app-wide MyApp.mWxApi, while the request itself is
        // sent through the separate IWXAPI created below.
        if(!MyApp.mWxApi.isWXAppInstalled()){
            ToastUtility.showShort("该分享功能依赖于微信，请先安装微信再使用！");
            return;
        }
        //初始化WXImageObject和WXMediaMessage对象
        WXImageObject imageObject = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
        msg.description = description;
        // The thumbnail is scaled by width to 960 and then compressed toward a 32-byte target, so
        // bmpToByteArray keeps lowering quality until the data fits or quality 20 is reached.
        Bitmap thumbBitmap = ImageUtil.scaleWithWidth(bmp,960.0);
        msg.thumbData = bmpToByteArray(thumbBitmap,32);

        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds labels the request so a response can be matched to it.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // scene is passed through as given; the doc comment lists 0 for chat and 1 for moments.
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * 微信分享网页
     * @param context
     * @param title
     * @param description
     * @param url
     * @param thumb
     * @param scene 0:微信，1：朋友圈
     */
    public void WXshareWebUrl(Context context, String title, String description, String url, Bitmap thumb, int scene){
        if(!MyApp.mWxApi.isWXAppInstalled()){
            ToastUtility.showShort("该分享功能依赖于微信，请先安装微信再使用！");
            return;
        }
        //初始化一个WXWebPageObject对象，填写URL
        WXWebpageObject webPage = new WXWebpageObject(url);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webPage;
        msg.title = title;
        msg.description = description;

        Bitmap thumbBitmap = ImageUtil.scaleWithWidth(thumb,960.0);
        msg.thumbData = bmpToByteArray(thumbBitmap,32);

        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * 分享小程序
     * @param context
     * @param userName 小程序原始ID
     * @param path  要打开的页面路径
     * @param webpageUrl
     * @param title
     * @param description
     * @param thumb
     */
    public void WXshareToMiniProgram(Context context, String userName, String path, String webpageUrl, String title, String description, Bitmap thumb){
        if(!MyApp.mWxApi.isWXAppInstalled()){
            ToastUtility.showShort("该分享功能依赖于微信，请先安装微信再使用！");
            return;
        }

        // Builds a mini program card; webpageUrl is the page shown by clients that cannot open
        // mini programs.
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.path = path;           //要打开的页面路径
        miniProgramObj.webpageUrl = webpageUrl;      //兼容低版本的网页链接
        miniProgramObj.userName = userName;       //填小程序原始ID
        // Type 0 selects the release build of the mini program.
        miniProgramObj.miniprogramType = 0;   //正式版:0，测试版:1，体验版:2

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = title;                    //小程序消息title
        msg.description = description;              //小程序消息desc
        Bitmap thumbBitmap = ImageUtil.scaleWithWidth(thumb,960.0);
        msg.thumbData = bmpToByteArray(thumbBitmap,32);

        IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());

        req.message = msg;
        // The scene is fixed to a chat conversation rather than taken from a parameter as in the
        // other share methods.
        req.scene = 0; //0:微信会话
        api.sendReq(req);
    }

    /**
     * 打开或跳转到微小程序
     * @param context
     * @param path  要打开的页面路径
     * @param orgId     原始ID
     */
    public void LaunchWxMiniProgram(final Context context, final String path, final String orgId){
        if(!MyApp.mWxApi.isWXAppInstalled()){
            ToastUtility.showShort("该分享功能依赖于微信，请先安装微信再使用！");
            return;
        }
        try {
            // Brings the WeChat app to the foreground first, then sends the launch request from a
            // task scheduled through NSTimer.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
            context.startActivity(launchIntent);
            NSTimer.scheduledTimerWithTimeInterval(1,new TimerTask() {
                @Override
                public void run() {
                    // The API is created and registered inside the timer task, so the delayed
                    // request goes through a freshly registered instance.
                    IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);//true表示校验签名
                    api.registerApp("YOUR_WX_APP_ID");        //要将你的应用注册到微信
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = orgId;
                    req.path = path;
                    req.miniprogramType = 0;//正式版:0，测试版:1，体验版:2
                    api.sendReq(req);
                }
            });
        } catch (Exception e) { }
    }

    /**
     * 生成带logo的二维码
     * @param url 二维码地址
     * @param size 展示的尺寸
     * @param logo 添加的图片
     * @return
     */
    public Bitmap createQRCodeWithLogo(String url, int size,Bitmap logo){
        // With a logo, the code is drawn at a fixed 500x500 and then scaled to size, which resizes
        // code and logo together. Without one, generateQcCodeBitmap draws directly at size.
        if(logo!=null){
            return  Bitmap.createScaledBitmap(createQRCodeWithLogo(url,logo),size,size,true);
        }else
            return generateQcCodeBitmap(url,size);
    }

    /**
     * 生成带logo的二维码
     * @param url 二维码地址
     * @param logo 添加的图片
     * @return
     */
    private Bitmap createQRCodeWithLogo(String url, Bitmap logo) {
        try {
            Bitmap bitmap;

            Hashtable<EncodeHintType, Object> hst = new Hashtable<>();
            hst.put(EncodeHintType.CHARACTER_SET,"utf-8");
            // Level H is QR's highest error correction, which lets the code still scan with its
            // center covered by the logo.
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // Asks for a 500x500 matrix, which the fixed 500 loops and the stride below are
            // written for.
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 500, 500, hst);

            int height = matrix.getHeight();//高度
            int width = matrix.getWidth();//宽度
            // For 500x500, halfW and halfH are 250, so the logo window covers x and y from 201 to
            // 299.
            int halfW = width/2;//中间位置好添加logo图片
            int halfH = height/2;

            //压缩比例
            Matrix m = new Matrix();
            // Scales the logo to 100x100 pixels whatever its original size; a 200x50 logo gets sx
            // 0.5 and sy 2.
            float sx = (float) 2 * 50 / logo.getWidth();
            float sy = (float) 2 * 50 / logo.getHeight();
            m.setScale(sx, sy);

            //压缩logo
            logo = Bitmap.createBitmap(logo, 0, 0, logo.getWidth(), logo.getHeight(), m, false);

            int[] pixels = new int[500 * 500];
            for (int y = 0; y < 500; y++)
            {
                for (int x = 0; x < 500; x++)
                {
                    // The strict inequalities make the window 99 pixels wide, so logo offsets run
                    // from 1 to 99 within the 100-pixel logo.
                    if (x > halfW - 50 && x < halfW + 50 && y > halfH - 50 && y < halfH + 50)
                    {
                        // At x = 201 with halfW 250, the logo column is 201 - 250 + 50 = 1.
                        pixels[y * width + x] = logo.getPixel(x - halfW + 50, y - halfH + 50);
                    } else {
                        if (matrix.get(x, y)) {
                            // Fully opaque black and white, since the bitmap is ARGB_8888 and the
                            // alpha channel is kept.
                            pixels[y * 500 + x] = 0xff000000;
                        } else {
                            pixels[y * 500 + x] = 0xffffffff;
                        }
                    }
                }
            }
            bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, 500, 0, 0, 500, 500);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取网络IP地址
     */
    public void GetNetIp(){
        // Looks up the public IP. The reply is a script assignment starting with "var", whose
        // object literal is cut out and parsed as JSON.
        ApiUtils.getInstance().doGet("http://pv.sohu.com/cityjson?ie=utf-8", new ApiUtils.HttpCallBack() {
            @Override
            public void success(Response response) {
                String ip = null;
                try {
                    if(response.code()==200 && response.body()!=null){
                        String result = response.body().string();
                        if(!StringUtil.isEmpty(result) && result.startsWith("var")){
                            // Takes text from the first "{" to the first "}", so only an object
                            // without nested braces parses whole. For example, 'var x = {"cip":
                            // "..."};' yields '{"cip": "..."}'.
                            int begin = result.indexOf("{");
                            int end = result.indexOf("}");
                            // For any reply starting with "var", the brace cannot be at index 0,
                            // so begin > 0 holds whenever a brace exists.
                            if(begin>0 && end>0) {
                                result = result.substring(begin,end+1);
                                JSONObject jsonObject = JSONObject.parseObject(result);
                                if(jsonObject!=null) {
                                    ip = jsonObject.getString("cip");
                                    getIPLocation(jsonObject);
                                }
                            }
                        }
                    }
                }catch (IOException e){}

                // If no IP was parsed, the device's own IPv4 address (getIPAddress(true)) is
                // stored instead, the same fallback as the failure branch.
                if(Utility.isObjectNull(ip))
                    StaticVariable.setLocalIp(NetworkUtils.getIPAddress(true));
            }

            @Override
            public void failure(String msg) {
                StaticVariable.setLocalIp(NetworkUtils.getIPAddress(true));
            }
        });
    }

    /**
     * 解析IP所在城市
     * @param object 包括IP
     */
    private void getIPLocation(JSONObject object){
        // Reads the fields parsed in GetNetIp. Without "cip", nothing is stored and no second
        // lookup is made.
        String ip = object.getString("cip");
        String cid = object.getString("cid");
        String cname = object.getString("cname");
        if(Utility.isObjectNull(ip))
            return;

        StaticVariable.setLocalIp(ip);
        // The city from the IP reply is stored only when the saved latitude lies outside 0 to 0.4.
        // A latitude of 0 gives |0 - 0.2| = 0.2, which is not greater than 0.2, so the city is
        // skipped; 31.2 gives 31.0, so it is stored.
        if(Math.abs(StaticVariable.getLatitude() - 0.2)>0.2) {
            StaticVariable.setCityNum(cid);
            StaticVariable.setCityName(cname);
        }

        //通过IP定位获取城市和坐标
        String url = String.format("http://api.map.baidu.com/location/ip?ip=%s&ak=YOUR_BAIDU_AK&coor=bd09ll",ip);
        ApiUtils.getInstance().doGet(url, new ApiUtils.HttpCallBack() {
            @Override
            public void success(Response response) {
                try{
                    if(response.code()==200 && response.body()!=null){
                        String result = response.body().string();
                        if(!StringUtil.isEmpty(result)){
                            JSONObject jsonObject = JSONObject.parseObject(result);
                            // status 0 marks success. On any other status, an IOException or a
                            // failed request, the values stored earlier stay in place.
                            if(jsonObject!=null && jsonObject.getIntValue("status")==0){
                                JSONObject content = jsonObject.getJSONObject("content");
                                JSONObject addressDetail = content.getJSONObject("address_detail");
                                StaticVariable.setCityNum(addressDetail.getString("adcode"));
                                StaticVariable.setCityName(addressDetail.getString("city"));

                                JSONObject point = content.getJSONObject("point");
                                // point.y is stored as latitude and point.x as longitude.
                                StaticVariable.setLatitude(point.getDoubleValue("y"));
                                StaticVariable.setLongitude(point.getDoubleValue("x"));
                            }
                        }
                    }
                }catch (IOException e){}
            }

            @Override
            public void failure(String msg) { }
        });
    }

    /**
     * 推送消息给对象
     * @param appType       插件APPID
     * @param userNum       系统对象编号
     * @param title         消息标题
     * @param content       消息内容
     */
    public void PushNoticeToUser(String appType, String userNum, String title, String content,boolean isAlert){
        if(StringUtils.isEmpty(userNum)) return;
        // Chooses the target app name: "Gy_Customer", compared without case, selects smartcus and
        // anything else smartcolor. Only the Huawei path sends it.
        String sendObj = "Gy_Customer".equalsIgnoreCase(appType)?"smartcus":"smartcolor";
        // Filters user records by Number equal to userNum, with the value wrapped in # as the
        // filter text expects.
        PagerFilter filter = new PagerFilter(){{ setStrWhere(String.format("Number=#%s#",userNum)); }};
        ApiUtils.getInstance().request(appType, filter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                List<Map> mapList = JSONObject.parseObject(apiResult.Data).getJSONArray("recordList").toJavaList(Map.class);
                if(mapList!=null && mapList.size()>0){
                    // Only the first matching record is used.
                    Map map = mapList.get(0);
                    if(!Utility.isObjectNull(map.get("androidDeviceId"))){
                        // An Android device ID goes to the Huawei path when the stored
                        // manufacturer is huawei or honor (ignoring case), and to the general
                        // Android path otherwise.
                        if("huawei".equalsIgnoreCase(Utility.myConvertToString(map.get("mobileManufacturer"))) || "honor".equalsIgnoreCase(Utility.myConvertToString(map.get("mobileManufacturer"))))
                            PushNoticeToHuawei(sendObj,map,title,content,isAlert);
                        else
                            PushNoticeToAndroid(map,title,content,isAlert);
                    }
                    // Checked independently of the Android branch, so a record with both device
                    // IDs receives two pushes.
                    if(!Utility.isObjectNull(map.get("iosDeviceId"))){
                        PushNoticeToIOS(map,title,content,isAlert);
                    }
                } else {
                    // An empty record list means no target; the user is told only when isAlert is
                    // set.
                    if(isAlert)
                        ToastUtility.showShort("推送对象拒绝接收信息！");
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                // As elsewhere in the push flow, failures are shown only when isAlert is set.
                if(isAlert)
                    ToastUtility.showShort("没有找到推送对象");
            }
        });
    }


    /**
     * 华为推送
     * @param sendobj
     * @param map
     * @param title
     * @param content
     */
    private void PushNoticeToHuawei(String sendobj,final Map map,String title,String content,boolean isAlert){
        // Request body for the Huawei action. orgnum and data are fixed values, and deviceid is
        // the Android device ID from the user record.
        JSONObject object = new JSONObject(){{
            put("sendobj",sendobj);
            put("deviceid",Utility.myConvertToString(map.get("androidDeviceId")));
            put("title",title);
            put("content",content);
            put("orgnum","01");
            put("data","");
        }};
        // Posts to the relay endpoint with action "pushhuawei"; the outcome is reported only as a
        // toast.
        ApiUtils.getInstance().request("https://api.colorapp.example/api/AliClound", ApiUtils.RequestMethod.POST,"pushhuawei", object, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                if(isAlert)
                    ToastUtility.showShort("推送信息成功！");
            }

            @Override
            public void failure(ApiResult apiResult) {
                if(isAlert)
                    ToastUtility.showShort(apiResult.Errmsg);
            }
        });
    }

    /**
     * 安卓推送
     * @param map
     * @param title
     * @param content
     */
    private void PushNoticeToAndroid(final Map map,String title,String content,boolean isAlert){
        // Same body shape for every device type except Huawei, with pushAppkey sent as 0L.
        JSONObject object = new JSONObject(){{
            put("pushAppkey", 0L);
            put("deviceid",Utility.myConvertToString(map.get("androidDeviceId")));
            put("title",title);
            put("content",content);
        }};
        // Same endpoint as the Huawei path, with action "pushnotice" and the same toast handling.
        ApiUtils.getInstance().request("https://api.colorapp.example/api/AliClound", ApiUtils.RequestMethod.POST,"pushnotice", object, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                if(isAlert)
                    ToastUtility.showShort("推送信息成功！");
            }

            @Override
            public void failure(ApiResult apiResult) {
                if(isAlert)
                    ToastUtility.showShort(apiResult.Errmsg);
            }
        });
    }

    /**
     * 苹果推送
     * @param map
     * @param title
     * @param content
     */
    private void PushNoticeToIOS(final Map map,String title,String content,boolean isAlert){
        JSONObject object = new JSONObject(){{
            put("pushAppkey",0L);
            // Uses iosDeviceId instead of the Android field.
            put("deviceid",Utility.myConvertToString(map.get("iosDeviceId")));
            put("title",title);
            put("content",content);
        }};

        // Action "pushnoticetoios" on the same endpoint.
        ApiUtils.getInstance().request("https://api.colorapp.example/api/AliClound", ApiUtils.RequestMethod.POST,"pushnoticetoios", object, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                if(isAlert)
                    ToastUtility.showShort("推送信息成功！");
            }

            @Override
            public void failure(ApiResult apiResult) {
                if(isAlert)
                    ToastUtility.showShort(apiResult.Errmsg);
            }
        });
    }

    /**
     * 获取短信验证码
     * @return
     */
    public String getSmsRandomCode(){
        // SecureRandom picks each of the six digits 0 to 9 independently, so leading zeros and
        // repeats are kept, e.g. "070319". There are 1,000,000 possible codes.
        Random rand = new SecureRandom();
        List<Integer> digits = new ArrayList<>();
        while(digits.size()<6) {
            int rannum = rand.nextInt(10);
            digits.add(rannum);
        }
        StringBuffer s= new StringBuffer();
        for(int i:digits){
            s.append(""+i);
        }
        return s.toString();
    }

    /**
     * 发送短信信息
     * @param templatecode
     * @param mobile
     * @param content   验证码等参数， {"code":"7789"}
     */
    public void SendSmsToUser(final String templatecode, final String mobile, final JSONObject content, final IMapCallBack callBack){
        // content is sent as its JSON text, such as {"code":"7789"}, together with the fixed sign
        // name, the template code and the mobile number.
        Map<String,Object> maps = new HashMap<String,Object>(){{
            put("signname","示例签名");       //自己的签名
            put("templatecode",templatecode);
            put("mobile",mobile);
            put("content",content.toJSONString());
        }};
        ApiUtils.getInstance().request("https://api.colorapp.example/api/AliClound", ApiUtils.RequestMethod.POST,"sendsms", maps, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // A null callBack is allowed and the result is then dropped.
                if(callBack!=null) {
                    // Errno 0 means success. A reply that arrives with a nonzero Errno becomes a
                    // failure carrying Errmsg, so callers handle one failure path for both cases.
                    if (apiResult.Errno == 0)
                        callBack.success(null);
                    else
                        callBack.failure(apiResult.Errmsg);
                }
            }

            @Override
            public void failure(ApiResult apiResult) {
                if(callBack!=null)
                    callBack.failure(apiResult.Errmsg);
            }
        });
    }

    public void deletePoi(JSONObject jsonObject, final ApiUtils.ApiCallBack callBack){
        // All four POI methods target the DevicePoi resource. The three writers POST with actions
        // DeletePoi, AddPoi and updatepoi, and getPoiList uses GET.
        String url = String.format("%s/DevicePoi","https://api.colorapp.example/api");
        ApiUtils.getInstance().request(url, ApiUtils.RequestMethod.POST,"DeletePoi", jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                // Forwards the ApiResult unchanged; with a null callBack the result is discarded.
                if(callBack!=null)
                    callBack.success(apiResult);
            }

            @Override
            public void failure(ApiResult apiResult) {
                if(callBack!=null)
                    callBack.failure(apiResult);
            }
        });
    }

    public void addPoi(JSONObject jsonObject, final ApiUtils.ApiCallBack callBack){
        // Same URL and forwarding as deletePoi; only the action name differs.
        String url = String.format("%s/DevicePoi","https://api.colorapp.example/api");
        ApiUtils.getInstance().request(url, ApiUtils.RequestMethod.POST,"AddPoi", jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                if(callBack!=null)
                    callBack.success(apiResult);
            }

            @Override
            public void failure(ApiResult apiResult) {
                if(callBack!=null)
                    callBack.failure(apiResult);
            }
        });
    }

    public void updatePoi(JSONObject jsonObject, final ApiUtils.ApiCallBack callBack){
        // Action name is "updatepoi", in the casing the server receives.
        String url = String.format("%s/DevicePoi","https://api.colorapp.example/api");
        ApiUtils.getInstance().request(url, ApiUtils.RequestMethod.POST,"updatepoi", jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                if(callBack!=null)
                    callBack.success(apiResult);
            }

            @Override
            public void failure(ApiResult apiResult) {
                if(callBack!=null)
                    callBack.failure(apiResult);
            }
        });
    }

    public void getPoiList(JSONObject jsonObject, final ApiUtils.ApiCallBack callBack){
        String url = String.format("%s/DevicePoi","https://api.colorapp.example/api");
        // GET with a null action; the JSON object is passed as the request data.
        ApiUtils.getInstance().request(url, ApiUtils.RequestMethod.GET,null, jsonObject, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult apiResult) {
                if(callBack!=null)
                    callBack.success(apiResult);
            }

            @Override
            public void failure(ApiResult apiResult) {
                if(callBack!=null)
                    callBack.failure(apiResult);
            }
        });
    }

    /**
     * 对Lab进行LCH补偿
     * @param lab
     * @param increase  是否增加
     * @return
     */
    public LAB LightCompensate(LAB lab, boolean increase){
        // Shifts hue by 10.33 degrees, upward when increase is true and downward otherwise.
        double light = 10.33;
        if(!increase)
            light = -10.33;

        // Converts to LCH so hue can change while lightness and chroma stay as they are.
        LCHab lchLab = LCHab.fromLAB(lab);
        // Lightness is clamped to 0 to 100, chroma to 0 to 180, and hue wrapped into 0 to 360. Hue
        // 355 plus 10.33 is 365.33, which wraps to 5.33; hue 5 minus 10.33 is -5.33, which wraps
        // to 354.67.
        LCHab lchab = new LCHab(ColorSpaceHelper.illuminant, formatTo100(lchLab.getL()), formatTo180(lchLab.getC()),formatTo360(lchLab.getH() + light));   //色相微调
        return lchab.toLAB();
    }

    public String dealPhoneNumber(final String phoneNumber) {
        // Null or empty input gives null.
        if (StringUtil.isEmpty(phoneNumber))
            return null;

        int len = phoneNumber.length();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Indexes 3 to 6 become asterisks, and a space follows indexes 2 and 6 unless that
            // index is the last. So "13812345678" gives "138 **** 5678", and "1234" gives "123 *".
            if (i > 2 && i < 7) {
                sb.append("*");
            } else {
                sb.append(phoneNumber.charAt(i));
            }
            if ((i == 2 || i == 6) && i != len - 1)
                sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * 判断是否需要提醒权限信息
     */
    public boolean alertPermissionMessage(Context context, final int day){
        try {
            // The stored time is kept as text and converted to a long; a value that converts to 0
            // is handled as the first run.
            long lastTime = Utility.myConvertToLong(readSharedPre(context, "lastAlertTIme"));
            if(lastTime==0){
                // The first call stores the current time and returns true; later calls never
                // update that time.
                saveSharedPre(context,"lastAlertTIme",String.valueOf(System.currentTimeMillis()));
                return  true;
            } else {
                PackageManager pm = context.getPackageManager();
                final long lastUpdateTime = pm.getPackageInfo(context.getPackageName(), 0).lastUpdateTime;  //通过包名取得app的应用信息
                // Multiplying by DAY_IN_MILLIS, a long, makes the product long, so large day
                // counts do not overflow int. With day 7, this returns true only when the stored
                // time is more than seven days after the app's last install or update time.
                if(lastTime>lastUpdateTime+day*DateUtils.DAY_IN_MILLIS)
                    return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Also false when the package lookup fails.
        return false;
    }

    /**
     * 显示权限设置窗口
     * @param context
     * @param title 需要增加的权限名称
     * @param jumpSettings 是否需要跳到设置
     */
    public void showPermissionsDialog(final Context context, String title, boolean jumpSettings){
        // With jumpSettings, the dialog cannot be dismissed by back or an outside tap. Otherwise a
        // short toast only names the denied permission.
        if(jumpSettings) {
            new MyAlertDialog(context).builder()
                    .setTitle("权限设置提示")
                    .setCancelable(false)
                    .setMsg(String.format("%s权限被拒绝，为了获取更好的使用体验，请在 权限 中开启对应权限!", title))
                    .setPositiveButton("进入设置", view -> {
                        // Opens the system details page for this app, found through a package: URI
                        // built from the package name.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                        intent.setData(uri);
                        context.startActivity(intent);   // 系统的设置目录
                    }).setNegativeButton("取消", view -> {

            }).show();
        } else {
            ToastUtility.showShort(String.format("%s权限被拒绝!", title));
        }
    }

    /**
     * 0-100范围的数值
     * @param value
     * @return
     */
    public double formatTo100(double value){
        // Clamps to 0 to 100: -5 becomes 0 and 120 becomes 100.
        if(value<0) value = 0;
        if(value>100) value = 100;
        return value;
    }

    /**
     * 0-180度数值
     * @param value
     * @return
     */
    public double formatTo180(double value){
        // Clamps chroma to 0 to 180: 200 becomes 180 and -3 becomes 0.
        if(value>180) value = 180;
        if(value<0) value = 0;
        return value;
    }

    /**
     * 0-360范围的数值
     * @param value
     * @return
     */
    public double formatTo360(double value){
        // Wraps at most once in each direction, so the result lands in 0 to 360 only for input
        // between -360 and 720. For example, 730 gives 370, and 360 itself stays 360.
        if(value>360) value -= 360;
        if(value<0) value += 360;
        return value;
    }
}
