/*
 * Checks Where, the local backend's filter parser, against filter strings shaped like the ones the
 * app sends. Where.parse turns a strWhere into a predicate, which is tested on a fastjson record.
 * The filters cover and/or with parentheses, like patterns, numeric and subtraction comparisons,
 * and ISNULL. A list of malformed filters must each be refused with IllegalArgumentException.
 */
package com.smart.android.smartcus.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Where;

/** The stand-in backend reads the filters the app's screens build. */
@RunWith(RobolectricTestRunner.class)
public class StrWhereTest {

    /**
     * Field names in a filter match record keys without regard to case, as pairs such as OrgNum
     * and orgNum or cusnum and cusNum show.
     */
    private static boolean where(String strWhere, String record) {
        return Where.parse(strWhere).test(JSONObject.parseObject(record));
    }

    @Test
    public void readsTheFormsTheAppBuilds() {
        String client = "{id:1,orgNum:'01',cusNum:'SC001',name:'张明',mobile:'13900000001',stopFlag:0,is_real:1,"
                + "createTime:1709346600000,lastloginDate:1717214400000,latitude:22.5,cityCode:'440300',unionId:'u1'}";
        assertEquals(true, where("OrgNum=#01# and CusNum=#SC001# and StopFlag=0 and is_real=1", client));
        assertEquals(true, where("OrgNum=#01# and CusNum=#SC001# and (Name like #张%# or Mobile like #张%#)", client));
        assertEquals(false, where("OrgNum=#01# and (Name like #李%# or Mobile like #138%#)", client));
        assertEquals(true, where("CusNum=#SC001# and (SerialNo like #%x%# or Mobile like #%0000%#)", client));
        // Numbers compare as numbers: createTime 1709346600000 is above 1709254800000 but not
        // above 1717214400000.
        assertEquals(true, where("StopFlag=0 and CreateTime>1709254800000", client));
        assertEquals(false, where("StopFlag=0 and CreateTime>1717214400000", client));
        // For the client, lastloginDate minus createTime is 7867800000 ms, well above 60000. A gap
        // of 30000 ms fails, and text timestamps are not subtracted as times, so they fail too.
        assertEquals(true, where("LastloginDate>1716000000000 and (LastloginDate-CreateTime)>60000", client));
        assertEquals(false, where("(LastloginDate-CreateTime)>60000", "{CreateTime:1709618400000,LastloginDate:1709618430000}"));
        assertEquals(false, where("(LastloginDate-CreateTime)>60000",
                "{CreateTime:'2024-03-05 14:00:00',LastloginDate:'2024-03-05 14:00:30'}"));
        assertEquals(true, where("id=5 or unionId=#u1#", client));
        assertEquals(true, where("cusnum=#SC001# and latitude>1 and cityCode= #440300#", client));
        // A latitude of 0 fails latitude>1, so the whole and fails.
        assertEquals(false, where("CusNum=#SC001# and latitude>1", "{cusNum:'SC001',latitude:0}"));
        assertEquals(true, where("", client));

        // ISNULL(field,##) turns null into an empty value, so <>## is false for both an empty
        // string and null, while =## holds for null. A plain <> on a missing field is false as
        // well.
        assertEquals(true, where("cusNum=#SC001# and ISNULL(pushmessage,##)<>##", "{cusNum:'SC001',pushmessage:'hi'}"));
        assertEquals(false, where("ISNULL(pushmessage,##)<>##", "{pushmessage:''}"));
        assertEquals(false, where("ISNULL(pushmessage,##)<>##", "{pushmessage:null}"));
        assertEquals(true, where("ISNULL(promotioner,##)=##", "{promotioner:null}"));
        assertEquals(false, where("promotioner<>##", "{}"));

        String template = "{orgNum:'01',cusNum:'',isSys:1}";
        // cusNum is empty here, but the grouped or still matches on isSys 1. Without parentheses,
        // the filter is false whether it is read as (a and b) or c or as a and (b or c).
        assertEquals(true, where("OrgNum=#01# and (CusNum=#SC001# or IsSys=1)", template));
        assertEquals(false, where("OrgNum=#01# and CusNum=#SC001# or IsSys=0", template));
        // A boolean false equals 0.
        assertEquals(true, where("BrandOrgNum=#01# and CardTypeNum = #CT01# and StopFlag=0",
                "{brandOrgNum:'01',cardTypeNum:'CT01',stopFlag:false}"));
        assertEquals(true, where("OrgNum=#01# and CusNum=#SC001# and RegistTime=0", "{orgNum:'01',cusNum:'SC001',registTime:0}"));
        assertEquals(true, where("IsPayCus=0 and CusNum=#SC001#", "{isPayCus:0,cusNum:'SC001'}"));
        // serialNo 'sn1' matches #SN1#, so text comparison ignores case.
        assertEquals(true, where("SerialNo=#SN1# and RegistClientNum=#CL001#", "{serialNo:'sn1',registClientNum:'CL001'}"));
        assertEquals(true, where("StopFlag=0 and subItemCount>0 and (clinetId=#1#  or isDemo=1)", "{stopFlag:0,subItemCount:2,clinetId:1,isDemo:0}"));
        assertEquals(true, where("MainId=7", "{mainId:7}"));
        // A range check on one field, written with >=, <= and <>.
        assertEquals(true, where("pay_status>=2 and pay_status<=3 and pay_status<>4", "{pay_status:3}"));

        // Each of these is refused: a dangling like, an unclosed #, an unclosed parenthesis, two
        // terms with no and or or between them, a bare name, LEN, a second statement after ;, and
        // single quotes in place of #.
        for (String unreadable : new String[]{"Name like", "Name=#abc", "(StopFlag=0", "StopFlag=0 CusNum=#1#",
                "Name", "LEN(Name)>1", "StopFlag=0; drop table Gy_Client", "Name='x'"}) {
            try {
                Where.parse(unreadable);
                fail("read " + unreadable);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
