/*
 * Lets the user assign a color card to each wall area of a VR room picture and previews the
 * result. onCreate checks the extras, parses each area's outline into a polygon, and pre-matches
 * palette items to areas by name. Tapping an area in the picture or its list row records
 * selectSampleIndex and opens PaletteColorHelpActivity. The color it returns gets a floor price
 * lookup, is stored on that area, and the preview is rebuilt from a downloaded base image and
 * light image. Confirm returns every area's item together with the room, and refuses until each
 * area has one.
 */
package com.smart.android.smartcus.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.StringUtils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.smart.android.smartcus.MyApp;
import com.smart.android.smartcus.R;
import com.smart.android.smartcus.adapters.CommonAdapter;
import com.smart.android.smartcus.api.ApiResult;
import com.smart.android.smartcus.api.ApiUtils;
import com.smart.android.smartcus.api.NoDoubleClickListener;
import com.smart.android.smartcus.api.PagerFilter;
import com.smart.android.smartcus.base.BaseActivity;
import com.smart.android.smartcus.modules.AsyncImageLoader;
import com.smart.android.smartcus.modules.ClassFun;
import com.smart.android.smartcus.modules.ColorSpaceHelper;
import com.smart.android.smartcus.modules.ImageHander;
import com.smart.android.smartcus.modules.ToastUtility;
import com.smart.android.smartcus.modules.Utility;
import com.smart.android.smartcus.view.NoScrollListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VRRoomConfigActivity extends BaseActivity {
    /**
     * Palette items passed in; the first entry supplies mainId and oldPaletteNum, and any entry
     * can be matched to an area through its subRemark.
     */
    private List<Map> paletteList;
    private Map room;
    private ImageView imageView_room;
    /**
     * One polygon per area, in the same order as sampleList, so an index found by getCurrentSample
     * addresses sampleList directly.
     */
    private ArrayList<ArrayList> samplePointsArray;
    private List<Map> sampleList;
    private NoScrollListView listview_sample;
    /**
     * Area being edited, or -1 before any pick; it is set before the picker opens and read by
     * afterSelectColor when the picker's result arrives.
     */
    private int selectSampleIndex=-1;
    private KProgressHUD hud;
    private CommonAdapter<Map> adapter;
    /**
     * When true, the cancel button is relabelled and cancelling also sends a broadcast before
     * closing.
     */
    private boolean isFinishedConfig=false;
    private boolean isNeedShare=false;
    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; only RESULT_OK with a "color" extra is handled, so a cancelled
     * pick leaves the area unchanged.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    if (result.getData()!=null && result.getData().getExtras()!=null) {
                        Map color = (Map) result.getData().getExtras().getSerializable("color");
                        setFloorPrice(color);
                    }
                }
            });
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vrroomconfig);
        setTitle("VR效果图配置");

        showBackwardView("返回",true);



        Bundle bundle = getIntent().getExtras();
        // All three extras are required; the return after finishing stops the rest of onCreate
        // from running on an activity that is closing.
        if(bundle==null ||bundle.get("paletteList")==null ||bundle.get("vrroom")==null ||bundle.get("sampleList")==null) {
            ToastUtility.showShort("参数错误");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        paletteList=(List<Map>)bundle.get("paletteList");
        isFinishedConfig=bundle.getBoolean("isFinishedConfig",false);
        isNeedShare=bundle.getBoolean("isNeedShare",false);
        // An empty palette is rejected here because later code reads paletteList.get(0) without
        // checking.
        if(paletteList==null || paletteList.size()==0){
            ToastUtility.showShort("没有配置效果图的色卡");
            MyApp.getInstance().finishActivity(this);
            return;
        }

        List<Map> sampleAreas =(List<Map>)bundle.get("sampleList");
        if(sampleAreas==null ||sampleAreas.size()==0){
            ToastUtility.showShort("没有效果图的墙面信息");
            MyApp.getInstance().finishActivity(this);
            return;
        }
        room = (Map)bundle.get("vrroom");


        // Created once and reused; downloadImage shows it, and the download, compose and
        // price-lookup callbacks dismiss it.
        hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("请稍候")
                .setBackgroundColor(getColor(R.color.gray3))
                .setDetailsLabel("正在加载数据...");
        // Order matters: initView creates samplePointsArray, loadSamplePoints fills it and builds
        // sampleList, and bindSampleListView binds that list.
        initView();
        loadSamplePoints(sampleAreas);
        bindSampleListView();
    }

    private void initView(){
        samplePointsArray=new ArrayList<>();
        imageView_room=(ImageView)findViewById(R.id.imageView_room);
        // The logo path is built from the room number, using the same fixed "02" segment as
        // downloadImage.
        String imgurl = String.format("%s/VRRoom/%s/%s/LOGO.PNG", "https://vr.colorcard.example",
                "02", Utility.myConvertToString(room.get("number")));
        ClassFun.getInstance().imageFromUrl(imageView_room,imgurl ,false);
        imageView_room.setOnTouchListener((view,event)->{
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The areas are in the picture's own pixels, so the tap is taken back through the
                // scaling and offset the view shows the picture with.
                float[] tap = {event.getX() - view.getPaddingLeft(), event.getY() - view.getPaddingTop()};
                // Inverting the image matrix turns view coordinates into picture pixels; with the
                // picture shown at half size, a tap at (100,50) inside the padding maps to pixel
                // (200,100).
                Matrix toPicture = new Matrix();
                imageView_room.getImageMatrix().invert(toPicture);
                toPicture.mapPoints(tap);
                imageSampleTap(new Point((int) tap[0], (int) tap[1]));
            }
            // Returning true consumes every touch event on the image, though only ACTION_DOWN
            // triggers a hit test.
            return true;
        });
        listview_sample=(NoScrollListView)findViewById(R.id.listview_sample);
        TextView textTitle=(TextView)findViewById(R.id.textTitle);
        textTitle.setText(Utility.myConvertToString(room.get("name")));
        TextView textStyle=(TextView)findViewById(R.id.textStyle);
        textStyle.setText(String.format("%s风格",Utility.myConvertToString(room.get("styleName"))));
        TextView textSpaceType=(TextView)findViewById(R.id.textSpaceType);
        textSpaceType.setText(String.format("类型：%s",Utility.myConvertToString(room.get("spaceTypeName"))));
        Button btn_cancel=(Button)findViewById(R.id.btn_cancel);
        if(isFinishedConfig){
            btn_cancel.setText("重选效果图");
        }
        btn_cancel.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if(isFinishedConfig){
                    Intent broadIntent = new Intent("com.android.smart.smartcolor.cancelconfigvr");
                    // setPackage limits delivery of the cancel broadcast to receivers in this app.
                    broadIntent.setPackage(getPackageName());
                    sendBroadcast(broadIntent);
                }
                MyApp.getInstance().finishActivity(VRRoomConfigActivity.this);
            }
        });
        View btn_confirm=findViewById(R.id.btn_confirm);
        btn_confirm.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The first area without a vrItem aborts with a toast, and nothing is returned.
                List<Map> vrItems=new ArrayList<>();
                for (Map item:sampleList
                     ) {
                    if(item.get("vrItem")==null){
                        ToastUtility.showLong(String.format("请选择 %s 适用的色卡",item.get("name")));
                        return;
                    }
                    Map vrItem=(Map) item.get("vrItem");
                    // mainId, subRemark and sampleArea are written into the stored item map
                    // itself, so the objects held in sampleList change as well.
                    vrItem.put("mainId",paletteList.get(0).get("id"));
                    vrItem.put("subRemark",item.get("name"));
                    vrItem.put("sampleArea",item.get("sampleArea"));
                    vrItems.add(vrItem);
                }

                // The caller receives the chosen items, the unchanged room map and the share flag
                // passed in.
                Intent result = new Intent();
                //获取选中的色卡列表
                result.putExtra("vrItems", (Serializable) vrItems);
                //获取代表VR场景的对象
                result.putExtra("room", (Serializable) room);
                result.putExtra("isNeedShare",isNeedShare);
                setResult(RESULT_OK, result);
                MyApp.getInstance().finishActivity(VRRoomConfigActivity.this);

            }
        });
    }

    private void imageSampleTap(Point point){
        int index=getCurrentSample(point);
        // A tap outside every polygon does nothing.
        if(index==-1){
            return;
        }
        selectSampleIndex=index;
        showSampleHelperDialog(index);
    }
    //判断点击的点在哪个采样区域内
    private int getCurrentSample(Point p){
        if(samplePointsArray==null || samplePointsArray.size()==0){
            return -1;
        }
        int i=0;
        for (ArrayList points : samplePointsArray) {
            if(points!=null && points.size()>0 && ClassFun.getInstance().PtInPolygon(p, points)){
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Each area's "points" string has the form {x,y}@{x,y}@…; one polygon is added per area, so
     * polygon i and sampleList entry i describe the same area.
     */
    private void loadSamplePoints(List<Map> sampleAreas){
        sampleList=new ArrayList<>();
        for (int i = 0; i < sampleAreas.size(); i++) {
            ArrayList<Point> points=new ArrayList<>();
            Map sampleArea=sampleAreas.get(i);
            for (String areaPoint:Utility.myConvertToString(sampleArea.get("points")).split("@")) {


             // Drops the first and last character of each piece, so "{10,20}" becomes "10,20" and
             // then Point(10,20); a non-numeric coordinate throws NumberFormatException.
             String pointStr=areaPoint.substring(1,areaPoint.length()-1);
             int x=Integer.parseInt(pointStr.split(",")[0]);
             int y=Integer.parseInt(pointStr.split(",")[1]);
             Point point=new Point(x,y);
             points.add(point);
          }
          samplePointsArray.add(points);

          // Resets the selection fields so that an area with no matching palette item shows as
          // unset; getVrItems then fills them in where a name matches.
          sampleArea.put("index",i);
          sampleArea.put("vrItem",null);
          sampleArea.put("hexString","");
          sampleArea.put("brandName","");
          sampleArea.put("sampleName","");
          // sampleList holds the same map objects as the extras list, now changed in place.
          sampleList.add(getVrItems(sampleArea));

        }

    }
    //根据区域名称匹配对应的色卡
    private Map getVrItems(Map sample){

        for(Map item:paletteList){
            String subRemark=Utility.myConvertToString(item.get("subRemark"));
            if(Utility.myConvertToString(sample.get("name")).equals(subRemark)){
                sample.put("vrItem",item);
                sample.put("hexString",item.get("hexString"));
                sample.put("brandName",item.get("brandName"));
                sample.put("sampleName",item.get("sampleName"));
            }
        }
        return  sample;
    }

    private void bindSampleListView(){
        (adapter=new  CommonAdapter<Map>(VRRoomConfigActivity.this,R.layout.layout_vrroom_item){
            @Override
            public void convert(CommonAdapter<Map>.ViewHolder holder, Map sample,int position) {
                // The row reads "unset" in a grey swatch unless brandName is present, in which
                // case it shows brand and card number with the stored color.
                String text=String.format("%s：未设置",sample.get("name"));
                TextView textView_color= (TextView) holder.getView(R.id.textcolor);
                if(!Utility.isObjectNull(sample.get("brandName"))){
                    text=String.format("%s： %s(色卡编号：%s)",sample.get("name"),sample.get("brandName"),sample.get("sampleName"));
                    String hexString=Utility.myConvertToString(sample.get("hexString"));
                    textView_color.setBackgroundColor(ColorSpaceHelper.getInstance().String2Color(hexString));
                }
                else{
                    textView_color.setBackgroundColor(VRRoomConfigActivity.this.getColor(R.color.gray_light));
                }

                holder.setText(R.id.textremark, text);

            }
        }).setData(sampleList);

        listview_sample.setAdapter(adapter);

        listview_sample.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position equals the index in sampleList, so a list pick behaves the same
                // as a tap on the picture.
                selectSampleIndex=position;
                showSampleHelperDialog(position);
            }
        });

    }
    //弹出色卡选择页面
    private void showSampleHelperDialog(int index){
        // Skips launching the picker while the activity is already closing.
        if(this.isFinishing()) {
            return;
        }
        String oldPaletteNum = Utility.myConvertToString(paletteList.get(0).get("oldPaletteNum"));
        // Without the first palette item's oldPaletteNum the picker cannot be opened, so the area
        // cannot be configured.
        if(StringUtils.isEmpty(oldPaletteNum)){
            ToastUtility.showLong("该房间引用的调色板已被删除！不能配置色卡");
            return;
        }
        Intent intent = new Intent(VRRoomConfigActivity.this, PaletteColorHelpActivity.class);
        intent.putExtra("oldPaletteNum", oldPaletteNum);
        // The whole area map is passed so the picker receives the area's current choice.
        intent.putExtra("vrItem", (Serializable)sampleList.get(index));
        launcher.launch(intent);
    }
    //选择色卡后更新对应区域的色卡，并重新生成效果图
    private void afterSelectColor(Map vrItem){
        // Depends on selectSampleIndex having been set when the picker was opened.
        Map item=sampleList.get(selectSampleIndex);
        item.put("vrItem",vrItem);
        item.put("hexString", vrItem.get("hexString"));
        item.put("brandName", vrItem.get("brandName"));
        item.put("sampleName", vrItem.get("sampleName"));
        adapter.notifyDataSetChanged();
        // Every choice triggers a fresh download and recomposition of the whole preview, not only
        // the changed area.
        downloadImage();
    }
    //下载效果图,一张是素材图，一张是光影贴图
    private void downloadImage(){
        hud.show();
        AsyncImageLoader loader = new AsyncImageLoader(this);
        String url = String.format("https://img.colorcard.example/VRRoom/%s/%s/%s",
                "02", room.get("number"), room.get("fileUrl"));

        // The downloads are nested: the light image, from the Light subfolder under the same room
        // path, is requested only after the base image arrives, so both bitmaps are available to
        // createVRLogo.
        loader.downloadImage(url, 0, true, (photo, code) -> {
            if (photo != null) {
                String lightUrl = String.format("https://img.colorcard.example/VRRoom/%s/%s/Light/%s",
                        "02", room.get("number"), room.get("fileUrl"));
                loader.downloadImage(lightUrl, 0, true, (lightPhoto, code1) -> {
                    hud.dismiss();
                    if (lightPhoto != null)
                         createVRLogo(photo, lightPhoto);
                     else{
                        hud.dismiss();
                        ToastUtility.showLong("下载效果图发生错误");
                    }
                });
            } else{
                hud.dismiss();
                ToastUtility.showLong("下载效果图发生错误");
            }
        });

    }
    //按各区域的色卡颜色合成效果图
    private void createVRLogo(Bitmap img, Bitmap lightbm){
        if (img == null || lightbm == null)
        {
            ToastUtility.showShort("效果图下载发生错误，请返回重试！");
            hud.dismiss();
            return;
        }

        // An empty area list leaves nothing to compose.
        if (sampleList.size() == 0)
        {
            ToastUtility.showShort("图片下载发生错误，请返回重试！");
            hud.dismiss();
            return;
        }
        List<Bitmap> bmlist=new ArrayList<>();
        for(int i=0;i<sampleList.size();i++)
        {
            // Each area gets its own full-size layer filled with its color, white if none is
            // chosen, which is passed with the area outline to CreateMultiAnglePic; a null from
            // any area aborts the whole preview.
            Path path=getSamplePath(i);
            Bitmap bitmap = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
            int color= Color.WHITE;
            if( !Utility.isObjectNull(sampleList.get(i).get("hexString"))){
                color = ColorSpaceHelper.getInstance().String2Color(Utility.myConvertToString(sampleList.get(i).get("hexString")));
            }
            new Canvas(bitmap).drawColor(color);
            bitmap=ImageHander.CreateMultiAnglePic(bitmap,path);
            if (bitmap == null)
            {
                hud.dismiss();
                ToastUtility.showShort("合成图片过程中出现错误，请与管理员联系");
                return;
            }
            bmlist.add(bitmap);
        }
        // Layers are merged at the base image size; the merged result is shown at once and then
        // replaced by the blended version below.
        Bitmap result = ImageHander.DrawImage(bmlist, img.getWidth(), img.getHeight());
        imageView_room.setImageBitmap(result);
        if (result != null)
        {
            //先与光影图正片叠底，再叠加到素材图上
            Bitmap bm = ImageHander.SetMultiply(this,lightbm, result);
            // If the multiply step returns null, the unblended layer is overlaid on the base image
            // instead.
            if (bm != null)
            {
                result = ImageHander.SetImageOverlay(this,img, bm);
            }
            else
            {
                result = ImageHander.SetImageOverlay(this,img, result);
            }

            imageView_room.setImageBitmap(result);
        }
        else
        {
            ToastUtility.showShort("合成图片过程中出现错误，请与管理员联系");
        }


        hud.dismiss();
    }

    /**
     * Rebuilds the same outline as a closed Path: braces are removed, the first point starts the
     * path and each later point adds a line, so "{0,0}@{100,0}@{100,50}" becomes a closed
     * triangle.
     */
    private Path getSamplePath(int i){
        String points=sampleList.get(i).get("points").toString().replace("{","").replace("}","");
        String[] sampleArea = points.split("@");
        String[] startPoint=sampleArea[0].split(",");
        Path path=new Path();
        path.moveTo(Integer.parseInt(startPoint[0]),Integer.parseInt(startPoint[1]));
        for (int k=1;k<sampleArea.length;k++){
            String[] point=sampleArea[k].split(",");
            path.lineTo(Integer.parseInt(point[0]),Integer.parseInt(point[1]));
        }
        path.close();
        return path;
    }
    /**
     * Looks up the chosen color's card type by cardTypeNum, asking for a single record sorted by
     * ID, and copies its floorPrice into the color map; success and failure both continue to
     * afterSelectColor, so a failed lookup only leaves floorPrice unset.
     */
    private void setFloorPrice(Map color){

        String strWhere="Number=#"+Utility.myConvertToString(color.get("cardTypeNum"))+"#";
        PagerFilter pageFilter= new PagerFilter(){
            {
                setStrWhere(strWhere);
                setSortField("ID");
                setSortDirection(1);
                setPageSize(1);
                setPageIndex(1);
            }
        };
        ApiUtils.getInstance().request("Gy_CardType", pageFilter, new ApiUtils.ApiCallBack() {
            @Override
            public void success(ApiResult response) {
                hud.dismiss();
                // The response Data is JSON whose recordList holds the matching records; only the
                // first one is read.
                JSONArray array=JSONObject.parseObject(response.Data).getJSONArray("recordList");
                List<JSONObject> list=array.toJavaList(JSONObject.class);
                if(list!=null && list.size()>0){
                    double floorPrice=list.get(0).getDoubleValue("floorPrice");
                    color.put("floorPrice",floorPrice);
                }

                afterSelectColor(color);
            }

            @Override
            public void failure(ApiResult response) {
                hud.dismiss();
                afterSelectColor(color);
            }
        });

    }

}
