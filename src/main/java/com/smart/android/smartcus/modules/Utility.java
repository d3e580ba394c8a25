/*
 * Supplies forgiving conversions that turn null or unparsable input into 0, false or "" rather
 * than throwing, along with a numeric-string check, millisecond-to-date formatting and a deep copy
 * made by serializing and deserializing an object. Each conversion works on obj.toString(), so any
 * object type can be passed in.
 */
package com.smart.android.smartcus.modules;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Utility {
    public static void mylog(String log)
    {
        // Logs at error level under the fixed tag "hhhh".
        LogUtils.eTag("hhhh",log);
    }
    /**
     * Parses toString(), so Integer 5 gives 5, but "12.5" or "3000000000" (beyond int range) gives
     * 0, the same result as null.
     */
    public static int myConvertInt(Object obj)
    {
        if(obj==null) return 0;
        int value=0;
        try {
            value=Integer.parseInt( obj.toString());
        }catch (Exception ex)
        {
            return 0;
        }
        return value;
    }

    /**
     * Float.parseFloat accepts forms like "1e3" (1000.0) and "NaN"; anything it rejects gives 0.
     */
    public static float myConvertFloat(Object obj)
    {
        if(obj==null) return 0;
        float value=0f;
        try {
            value=Float.parseFloat( obj.toString());
        }catch (Exception ex)
        {
            return 0f;
        }
        return value;
    }


    public static double myConvertDouble(Object obj)
    {
        if(obj==null) return 0;
        double value=0;
        try {
            value=Double.parseDouble( obj.toString());
        }catch (Exception ex)
        {
            return 0;
        }
        return value;
    }

    /**
     * parseBoolean never throws: only "true" in any letter case gives true, so "1" or "yes" give
     * false.
     */
    public static boolean myConvertBool(Object obj)
    {
        if(obj==null) return false;
        boolean value=false;
        try {
            value=Boolean.parseBoolean( obj.toString());
        }catch (Exception ex)
        {
            return false;
        }
        return value;
    }

    /**
     * Every part of the pattern is optional, so "-", "." and "-." match, while "+5" and "1.2.3" do
     * not.
     */
    public static boolean myIsNumberic(String num)
    {
        if(num==null || "".equals(num)) return false;
        return Pattern.matches("-?[0-9]*(\\.?)[0-9]*",num);
    }

    public static String myConvertToString(Object obj)
    {
        if(obj==null) return "";
        return  obj.toString();
    }

    /**
     * Long.parseLong rejects decimals, so "12.0" gives 0.
     */
    public static long myConvertToLong(Object obj)
    {
        if(obj==null) return 0;
        long value=0;
        try {
            value=Long.parseLong( obj.toString());
        }catch (Exception ex)
        {
            return 0;
        }
        return value;
    }


    /**
     * Only an empty toString() counts, so " " returns false.
     */
    public static boolean isObjectNull(Object obj)
    {
        if(obj == null || obj.toString().length() ==0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Uses the pattern yyyy-MM-dd; SimpleDateFormat applies the device's default time zone, so 0
     * formats as 1970-01-01 only in zones at or ahead of UTC.
     */
    public static String myConvertLongToDate(long Date)
    {
        return myConvertLongToDate(Date,"yyyy-MM-dd");
    }

    /**
     * A new SimpleDateFormat is built on every call; an invalid pattern throws
     * IllegalArgumentException, which is not caught here.
     */
    public static String myConvertLongToDate(long Date,String formatter)
    {
        return TimeUtils.millis2String(Date,new SimpleDateFormat(formatter));
    }


    /**
     * Deep copy: the whole object graph is written to a byte array and read back. If any reachable
     * object is not Serializable, the exception is printed and null is returned; a null input also
     * yields null.
     */
    public static <T extends Serializable> T Clone(T obj) {
        T cloneObj = null;
        try {
            //写入字节流
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream obs = new ObjectOutputStream(out);
            obs.writeObject(obj);
            obs.close();

            //分配内存，写入原始对象，生成新对象
            ByteArrayInputStream ios = new ByteArrayInputStream(out.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(ios);
            //返回生成的新对象
            cloneObj = (T) ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cloneObj;
    }
}
