/*
 * Holds process-wide app and session state in static fields, each read and written through a plain
 * getter and setter pair, so any screen can share login, user, location, city and colour-check
 * settings without passing them around. Nothing is synchronized, and every value goes back to its
 * default whenever a new process starts. Only the two city setters do more than assign: they first
 * hand the value to ClassFun.saveSharedPre under the keys "cityName" and "cityNum", then update
 * the field.
 */
package com.smart.android.smartcus.modules;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.MyApp;

import java.util.List;

public class StaticVariable {
    //app版本
    private static String mAppVersion = null;
    public static String getAppVersion(){
        return mAppVersion;
    }
    public static void setAppVersion(String aAppVersion){
        mAppVersion = aAppVersion;
    }
    //本地ip
    private static String mLocalIp = null;
    public static String getLocalIp(){
        return mLocalIp;
    }
    public static void setLocalIp(String aLocalIp){
        mLocalIp = aLocalIp;
    }
    //是否已登录
    private static boolean mLoginState=false;
    public static boolean getLoginState(){
        return mLoginState;
    }
    public static void setLoginState(boolean aState){
        mLoginState=aState;
    }
    //本机唯一ID
    private static String mDeviceId=null;
    public static String getDeviceId(){
        return mDeviceId;
    }
    public static void setDeviceId(String aData){
        mDeviceId=aData;
    }
    //当前网络经纬度
    private static double mlongitude=0.0;
    public static double getLongitude(){
       return mlongitude;
    }
    public static void setLongitude(double aData){
        mlongitude=aData;
    }
    private static double mlatitude=0.0;
    public static double getLatitude(){
       return mlatitude;
    }
    public static void setLatitude(double aData){
        mlatitude=aData;
    }
    //卡片列表
    private static List<JSONObject> mServerCardTypeList=null;
    public static List<JSONObject> getServerCardTypeList(){
       return mServerCardTypeList;
    }
    public static void setServerCardTypeList(List<JSONObject> aList){
        mServerCardTypeList=aList;
    }
    //当前城市
    private static String mCityName=null;
    public static String getCityName(){
        return mCityName;
    }
    public static void setCityName(String aCityName){
        // The save runs before the assignment, so if saveSharedPre throws, the field keeps its old
        // city name.
        ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext(),"cityName",aCityName);
        mCityName=aCityName;
    }
    //当前城市号码
    private static String mCityNum=null;
    public static String getCityNum(){
        return mCityNum;
    }
    public static void setCityNum(String aCityNum){
        // Same order as setCityName: the value is handed to saveSharedPre under "cityNum" first,
        // and the field changes only if that call returns.
        ClassFun.getInstance().saveSharedPre(MyApp.getInstance().getApplicationContext(),"cityNum",aCityNum);
        mCityNum=aCityNum;
    }
    //用户详情
    private static JSONObject mUserInfo=null;
    public static JSONObject getUserInfo(){
        return mUserInfo;
    }
    public static void setUserInfo(JSONObject jsonObject){
        mUserInfo=jsonObject;
    }
    //用户工号
    private static String mUserNum=null;
    public static String getUserNum(){
        return mUserNum;
    }
    public static void setUserNum(String aUserNum){
        mUserNum=aUserNum;
    }
    //用户ID
    private static int mUserId=0;
    public static int getUserId(){
        return mUserId;
    }
    public static void setUserId(int aUserId){
        mUserId=aUserId;
    }
    //用户名
    private static String mUserName=null;
    public static String getUserName(){
        return mUserName;
    }
    public static void setUserName(String aUserName){
        mUserName=aUserName;
    }
    //完成任务时间记录
    private static long mStartTimeInMillis=0;
    public static long getStartTimeInMillis(){
        return mStartTimeInMillis;
    }
    public static void setStartTimeInMillis(long aStartTimeInMillis){
        mStartTimeInMillis=aStartTimeInMillis;
    }
    //设置色相公差
    private static double mHueTolerance=10;
    public static double getHueTolerance(){
        return mHueTolerance;
    }
    public static void setHueTolerance(double aHueTolerance){
        mHueTolerance=aHueTolerance;
    }
    //标准色之间deltaE 最小差值
    private static double mTestOkDeltaE=1.0;
    public static double getTestOkDeltaE(){
        return mTestOkDeltaE;
    }
    public static void setTestOkDeltaE(double aTestOkDeltaE){
        mTestOkDeltaE=aTestOkDeltaE;
    }

}
