/*
 * Holds one color-card record as a serializable bean: identity (number, name, card type, brand),
 * the color as hex text plus Lab and LCHab coordinates, match results such as delta values and
 * sort order, and audit fields. Setters store values as given except setHexString, which
 * normalizes the hex text, while getKeyWord, getLab and getLCH derive their results. The Lab and
 * LCHab views share one lightness field, and both are tagged with ColorSpaceHelper's current
 * static illuminant when read. Equality and hashing look only at the number and the name.
 */
package com.smart.android.smartcus.modules;

import com.blankj.utilcode.util.StringUtils;
import com.smart.android.smartcus.colorspace.LAB;
import com.smart.android.smartcus.colorspace.LCHab;

import java.io.Serializable;
import java.util.Objects;

/**
 * 颜色卡片实体类
 */
public class ColorCard implements Serializable{

    /**
     * Fixed value that Java serialization compares when reading a stored card back; changing it
     * makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 6854338476926989836L;
    //编号
    private String mNumber;
    //名称
    private String mName;
    //关键字
    private String mKeyWord;
    //ID
    private int mID;
    //颜色明度值
    private int mLrv;
    //备注
    private String mRemark;
    //色相
    private double mHue;
    //LCHab下的三维属性值
    private double mL;
    /**
     * Chroma and hue angle of the LCHab form; with mL they feed getLCH and are replaced by setLCH.
     */
    private double mC;
    private double mH;
    //Lab下的a、b值
    private double mA;
    /**
     * The Lab b axis paired with mA, read by getLab and replaced by setLab.
     */
    private double mB;
    //比色偏差
    private double mDeltaE;
    private double mDeltaCMC;
    //比色顺序
    private int mOrderby;
    //最后修改色值
    private String mLastUpdateHex;
    //色相环角度
    private int mHueIndex;
    //颜色 如#0203c1
    private String mHexString;
    //是否可试用
    private int mCanTrial;
    //来源客户
    private String mClientNum;
    //来源
    private String mSource;
    //序列号
    private String mSerialNo;
    //品牌
    private String mBrandName;
    //品牌Id(卡Id、父卡Id)
    private String mCardTypeNum;
    //品牌名(卡名、父卡名)
    private String mCardTypeName;
    //卡种状态
    private int mStopFlag;
    //创建人
    private String mCreateMan;
    //创建时间
    private long mCreateTime;
    //最后修改人
    private String mUpdateMan;

    /**
     * 最后修改时间
     */
    private long mUpdateTime;

    /**
     * 默认构造器
     */
    public ColorCard() {
    }

    public int getID() {
        return mID;
    }

    public void setID(int ID) {
        mID = ID;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getKeyWord() {
        // A keyword stored as the text "null" reads as empty; other keywords are returned whole.
        return "null".equals(mKeyWord) ? "" : Utility.myConvertToString(mKeyWord);
    }

    public void setKeyWord(String keyWord) {
        mKeyWord = keyWord;
    }

    public String getRemark() {
        return mRemark;
    }

    public void setRemark(String remark) {
        mRemark = remark;
    }

    public String getCardTypeNum() {
        return mCardTypeNum;
    }

    public void setCardTypeNum(String cardTypeNum) {
        mCardTypeNum = cardTypeNum;
    }

    public String getCardTypeName() {
        return mCardTypeName;
    }

    public void setCardTypeName(String cardTypeName) {
        mCardTypeName = cardTypeName;
    }

    public int getStopFlag() {
        return mStopFlag;
    }

    public void setStopFlag(int stopFlag) {
        mStopFlag = stopFlag;
    }

    public double getHue() {
        return mHue;
    }

    public void setHue(double hue) {
        mHue = hue;
    }

    public double getH() {
        return mH;
    }

    public void setH(double h) {
        mH = h;
    }

    public double getC() {
        return mC;
    }

    public void setC(double c) {
        mC = c;
    }

    public double getL() {
        return mL;
    }

    public void setL(double l) {
        mL = l;
    }

    public double getA() {
        return mA;
    }

    public void setA(double a) {
        mA = a;
    }

    public double getB() {
        return mB;
    }

    public void setB(double b) {
        mB = b;
    }

    public int getLrv() {
        return mLrv;
    }

    public void setLrv(int lrv) {
        mLrv = lrv;
    }

    public String getHexString() {
        return mHexString;
    }

    public void setHexString(String hexString) {
        // Null or empty input is stored as "", and a value without a leading '#' gets one, so
        // "0203c1" is stored as "#0203c1" while "#0203c1" stays unchanged; no other check is made
        // on the text.
        if(StringUtils.isEmpty(hexString))
            hexString = "";
        else if(!hexString.startsWith("#"))
            hexString = "#"+hexString;
        mHexString = hexString;
    }

    public int getOrderby() {
        return mOrderby;
    }

    public void setOrderby(int orderby) {
        mOrderby = orderby;
    }

    public int getHueIndex() {
        return mHueIndex;
    }

    public void setHueIndex(int hueIndex) {
        mHueIndex = hueIndex;
    }

    public double getDeltaE() {
        return mDeltaE;
    }

    public void setDeltaE(double deltaE) {
        mDeltaE = deltaE;
    }

    public double getDeltaCMC() {
        return mDeltaCMC;
    }

    public void setDeltaCMC(double deltaCMC) {
        mDeltaCMC = deltaCMC;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(long createTime) {
        mCreateTime = createTime;
    }

    public String getCreateMan() {
        return mCreateMan;
    }

    public void setCreateMan(String createMan) {
        mCreateMan = createMan;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        mUpdateTime = updateTime;
    }

    public String getUpdateMan() {
        return mUpdateMan;
    }

    public void setUpdateMan(String updateMan) {
        mUpdateMan = updateMan;
    }

    public String getLastUpdateHex() {
        return mLastUpdateHex;
    }

    public void setLastUpdateHex(String lastUpdateHex) {
        mLastUpdateHex = lastUpdateHex;
    }

    public String getBrandName() {
        return mBrandName;
    }

    public void setBrandName(String brandName) {
        mBrandName = brandName;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public String getSerialNo() {
        return mSerialNo;
    }

    public void setSerialNo(String serialNo) {
        mSerialNo = serialNo;
    }

    public String getClientNum() {
        return mClientNum;
    }

    public void setClientNum(String clientNum) {
        mClientNum = clientNum;
    }

    public int getCanTrial() {
        return mCanTrial;
    }

    public void setCanTrial(int canTrial) {
        mCanTrial = canTrial;
    }

    public LAB getLab() {
        // Builds a new LAB on each call from mL, mA and mB, tagged with whatever
        // ColorSpaceHelper.illuminant holds at that moment.
        return new LAB(ColorSpaceHelper.illuminant,mL, mA, mB);
    }

    public void setLab(LAB LAB) {

        // Overwrites the lightness shared with the LCHab view but leaves mC and mH as they were,
        // so a later getLCH combines the new L with the earlier chroma and hue; the argument's
        // illuminant is not kept.
        this.mL = LAB.getL();
        this.mA = LAB.getA();
        this.mB = LAB.getB();
    }

    public LCHab getLCH() {
        return new LCHab(ColorSpaceHelper.illuminant,mL, mC, mH);
    }

    public void setLCH(LCHab LCH) {
        // Likewise overwrites the shared mL and leaves mA and mB untouched.
        this.mL = LCH.getL();
        this.mC = LCH.getC();
        this.mH = LCH.getH();
    }

    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal cards get equal codes.
        // Objects.hash of a single null gives 31, so a card with no number and no name hashes to
        // 31*(31*1+31)+31 = 1953.
        final int prime = 31;
        int result = 1;
        result = prime * result + Objects.hash(this.mNumber);
        result = prime * result + Objects.hash(this.mName);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class, so a subclass instance never equals a plain ColorCard
        // even with the same number and name.
        if (this.getClass() != obj.getClass()) {
            return false;
        }

        ColorCard other = (ColorCard) obj;

        // Cards are equal when number and name both match, null matching null; every other field,
        // including the color values, is ignored.
        if (!Objects.equals(this.mNumber, other.getNumber())) {
            return false;
        }
        else if (!Objects.equals(this.mName, other.getName())) {
            return false;
        }
        return true;
    }
}
