package backend;

import com.alibaba.fastjson.JSONObject;
import com.smart.android.smartcus.colorspace.DeltaE2000;
import com.smart.android.smartcus.colorspace.DeltaECMC;
import com.smart.android.smartcus.colorspace.Illuminant;
import com.smart.android.smartcus.colorspace.LAB;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The colour area's actions, computed from the records held:
 * <ul>
 * <li>Color_Name/GetRemoteColorDeltaList {lab "L,a,b", orgNum, delta, hueCout, needValid}: the App_ColorCard rows
 * of the organisation (brandOrgNum) whose CIEDE2000 difference from lab is below delta, nearest first, each with
 * deltaE and deltaCMC (CMC 2:1, lab as the standard); with needValid only cards not stopped. hueCout is not used
 * (the ΔE bound alone decides).</li>
 * <li>App_CustomerDevice/DisBindDevice {serialNo, clientNum}: unregisters the device registered to that consultant
 * (registTime 0, the registration and phone fields cleared) and clears the consultant's registrationCode when it is
 * that device; refused when no registered, not returned device matches.</li>
 * <li>App_PaletteMain/ListExtend: the palettes joined with their colour items (App_PaletteSub, by mainId): one row
 * per item, the palette's fields overlaid with the item's (id is the item's, mainId the palette's; the palette's
 * stopFlag stays); a palette without items gives one row of its own fields. Filtered, sorted and paged as a list.</li>
 * <li>palette/PaletteDetailList {paletteId}: the colour blocks of an inspiration palette (Palette) from
 * PaletteDetail (paletteId, fileUrl, hexString, spaceame), in id order; refused for an unknown palette.</li>
 * </ul>
 */
final class ColourActions {
    static void register(Map<String, BackendServer.Action> actions) {
        actions.put("Color_Name/GetRemoteColorDeltaList", ColourActions::colorDeltaList);
        actions.put("App_CustomerDevice/DisBindDevice", ColourActions::disBindDevice);
        actions.put("App_PaletteMain/ListExtend", ColourActions::paletteItems);
        actions.put("palette/PaletteDetailList", ColourActions::paletteDetails);
    }

    private static Object colorDeltaList(BackendServer server, String table, JSONObject p) {
        String[] parts = p.getString("lab") == null ? new String[0] : p.getString("lab").split(",");
        LAB target;
        try {
            if (parts.length != 3) throw new NumberFormatException();
            target = new LAB(Illuminant.D65_2, Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim()));
        } catch (NumberFormatException e) {
            throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "颜色值无法识别：" + p.getString("lab"));
        }
        double delta = p.getDoubleValue("delta");
        String org = p.getString("orgNum");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject card : server.table("App_ColorCard")) {
            if (org != null && !org.equals(card.getString("brandOrgNum"))) continue;
            if (p.getBooleanValue("needValid") && card.getBooleanValue("stopFlag")) continue;
            LAB lab = new LAB(Illuminant.D65_2, card.getDoubleValue("l"), card.getDoubleValue("a"), card.getDoubleValue("b"));
            double deltaE = DeltaE2000.calculate(target, lab);
            if (deltaE >= delta) continue;
            JSONObject row = new JSONObject(true);
            row.putAll(card);
            row.put("deltaE", deltaE);
            row.put("deltaCMC", DeltaECMC.calculate(target, lab, 2, 1));
            found.add(row);
        }
        found.sort(Comparator.comparingDouble(r -> r.getDoubleValue("deltaE")));
        return found;
    }

    private static Object disBindDevice(BackendServer server, String table, JSONObject p) {
        String serialNo = p.getString("serialNo"), clientNum = p.getString("clientNum");
        for (JSONObject device : server.table("App_CustomerDevice")) {
            if (serialNo == null || !serialNo.equals(device.getString("serialNo"))) continue;
            if (clientNum == null || !clientNum.equals(device.getString("registClientNum"))
                    || device.getLongValue("registTime") <= 0 || device.getBooleanValue("rejected")) continue;
            device.put("registTime", 0);
            for (String field : new String[]{"registClientNum", "clientName", "clientMobile", "registIp", "mobileType",
                    "mobileManufacturer", "mobileModel", "mobileVersionName"}) device.put(field, "");
            for (JSONObject client : server.table("Gy_Client"))
                if (clientNum.equals(client.getString("number")) && serialNo.equals(client.getString("registrationCode")))
                    client.put("registrationCode", "");
            return device;
        }
        throw new BackendServer.Refused(BackendServer.NOT_FOUND, "没有注册到该顾问的设备：" + serialNo);
    }

    private static Object paletteItems(BackendServer server, String table, JSONObject filter) {
        List<JSONObject> items = server.table("App_PaletteSub");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject main : server.table("App_PaletteMain")) {
            boolean any = false;
            for (JSONObject item : items) {
                if (item.getIntValue("mainId") != main.getIntValue("id")) continue;
                JSONObject row = new JSONObject(true);
                row.putAll(main);
                row.putAll(item);
                row.put("stopFlag", main.get("stopFlag"));
                rows.add(row);
                any = true;
            }
            if (!any) {
                JSONObject row = new JSONObject(true);
                row.putAll(main);
                row.put("mainId", main.get("id"));
                rows.add(row);
            }
        }
        return page(rows, filter);
    }

    /** The rows a PagerFilter asks for, as BackendServer.list gives a table's: {total, recordList}. */
    private static JSONObject page(List<JSONObject> rows, JSONObject filter) {
        try {
            Where where = Where.parse(filter.getString("strWhere"));
            rows.removeIf(row -> !where.test(row));
        } catch (IllegalArgumentException e) {
            throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "查询条件无法识别：" + e.getMessage());
        }
        return BackendServer.page(rows, filter);
    }

    private static Object paletteDetails(BackendServer server, String service, JSONObject p) {
        int id = p.getIntValue("paletteId");
        if (server.table("Palette").stream().noneMatch(r -> r.getIntValue("id") == id))
            throw new BackendServer.Refused(BackendServer.NOT_FOUND, "灵感不存在：" + id);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject r : server.table("PaletteDetail")) if (r.getIntValue("paletteId") == id) rows.add(r);
        rows.sort(Comparator.comparingInt(r -> r.getIntValue("id")));
        return rows;
    }
}
