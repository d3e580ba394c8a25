package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend's named actions for the home-owners' decoration schemes: rooms (Shop_user_PaletteMain, their colours in
 * Shop_user_PaletteSub) made from palettes (App_PaletteMain, colours in App_PaletteSub), VR effect images from the
 * templates (App_VRRoom, walls in App_VRRoomSample), space images (App_Space), the paint estimate and the goods
 * (Shop_goods) that cover it, and the scheme list.
 * <p>
 * A room's paint area is its template's wall areas (sampleArea) scaled by the room's floor area over the template's
 * (vrRoomArea); its price is each wall's paint area times the floor price of the colour's card type (Gy_CardType).
 */
final class SchemeActions {

    /** Paint per square metre and coat, in kg, and the coats: face paint twice, primer once. */
    static final double FACE_KG = 0.12, BACK_KG = 0.1;
    static final int FACE_COATS = 2, BACK_COATS = 1;

    static void register(Map<String, BackendServer.Action> actions) {
        actions.put("Shop_user_PaletteMain/ListExtend", (s, t, p) -> page(roomColours(s), p));
        actions.put("Shop_user_PaletteMain/ShopUserSchemeList", (s, t, p) -> page(schemes(s), p));
        actions.put("Shop_user_PaletteMain/AddPalette", SchemeActions::addPalette);
        actions.put("Shop_user_PaletteMain/DeletePalette", SchemeActions::deletePalette);
        actions.put("Shop_user/ModifyRoomArea", SchemeActions::modifyRoomArea);
        actions.put("App_VRRoom/getVRRoomSamples", SchemeActions::vrRoomSamples);
        actions.put("Shop_user/CreateVRRoom", SchemeActions::createVRRoom);
        actions.put("Shop_user/CreateSpace", SchemeActions::createSpace);
        actions.put("Shop_user/GoodsConsumeCal", SchemeActions::goodsConsume);
        actions.put("Shop_user/GoodsProposal", SchemeActions::goodsProposal);
        // placeholder images of the seeded VR templates (list image, material, light map)
        byte[] plain = BackendServer.PLAIN, light = BackendServer.png(0xB8B8B8);
        for (String vr : new String[]{"VR3001/bedroom.png", "VR3002/study.png"}) {
            String folder = "/VRRoom/02/" + vr.substring(0, vr.indexOf('/') + 1), file = vr.substring(vr.indexOf('/') + 1);
            BackendServer.PRESET_IMAGES.put(folder + "LOGO.PNG", plain);
            BackendServer.PRESET_IMAGES.put(folder + file, plain);
            BackendServer.PRESET_IMAGES.put(folder + "Light/" + file, light);
        }
    }

    /** Each room with each of its colours, the room's fields overlaid with the colour's (id and mainId are the
     *  room's, subId the colour's); a room without colours gives one row of its own fields. */
    private static List<JSONObject> roomColours(BackendServer s) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject room : s.table("Shop_user_PaletteMain")) {
            List<JSONObject> items = items(s, room);
            for (JSONObject item : items) {
                JSONObject row = new JSONObject(true);
                row.putAll(room);
                row.putAll(item);
                row.put("id", room.getIntValue("id"));
                row.put("mainId", room.getIntValue("id"));
                row.put("subId", item.getIntValue("id"));
                rows.add(row);
            }
            if (items.isEmpty()) rows.add(room);
        }
        return rows;
    }

    /** Each room with its owner's name, contact, project and publishing flags. */
    private static List<JSONObject> schemes(BackendServer s) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject room : s.table("Shop_user_PaletteMain")) {
            JSONObject owner = find(s, "Shop_user", "id", room.getIntValue("shopuser_id"));
            if (owner == null) continue;
            JSONObject row = new JSONObject(true);
            row.putAll(room);
            for (String f : new String[]{"real_name", "nickname", "mobile", "isSchemeShared", "islock_scheme", "project"})
                row.put(f, owner.get(f));
            row.put("projectArea", owner.get("area"));
            row.put("projectAddress", owner.get("address"));
            if (isEmpty(row.getString("cusNum"))) row.put("cusNum", owner.get("cusNum"));
            if (isEmpty(row.getString("clientName"))) row.put("clientName", owner.get("promoter_name"));
            rows.add(row);
        }
        return rows;
    }

    /** A room made from a palette for a home-owner, with the palette's colours; the owner's scheme is unpublished. */
    private static Object addPalette(BackendServer s, String table, JSONObject p) {
        JSONObject palette = find(s, "App_PaletteMain", "number", required(p, "number"));
        JSONObject owner = find(s, "Shop_user", "id", p.getIntValue("shopuser_id"));
        if (palette == null || owner == null)
            throw new BackendServer.Refused(BackendServer.NOT_FOUND, palette == null ? "调色板不存在" : "业主不存在");
        JSONObject client = find(s, "Gy_Client", "id", owner.getIntValue("promoter_id"));
        List<JSONObject> rooms = s.table("Shop_user_PaletteMain");
        JSONObject room = new JSONObject(true);
        room.put("id", nextId(rooms));
        room.put("number", "SR" + room.getIntValue("id"));
        room.put("name", palette.get("name"));
        room.put("shopuser_id", owner.getIntValue("id"));
        room.put("cusNum", isEmpty(p.getString("clientNum")) ? owner.get("cusNum") : p.get("clientNum"));
        room.put("clientNum", client != null ? client.get("number") : owner.get("promotioner"));
        room.put("clientName", client != null ? client.get("name") : owner.get("promoter_name"));
        room.put("oldPaletteNum", palette.get("number"));
        room.put("fileUrl", isEmpty(p.getString("fileUrl")) ? palette.get("fileUrl") : p.get("fileUrl"));
        room.put("spaceNum", "");
        room.put("vrRoomNum", "");
        for (String f : new String[]{"area", "vrRoomArea", "decoArea", "price"}) room.put(f, 0);
        room.put("isLocked", false);
        room.put("isShared", false);
        room.put("stopFlag", 0);
        for (String f : new String[]{"l", "a", "b"}) room.put(f, palette.get(f));
        room.put("createTime", System.currentTimeMillis());
        rooms.add(room);
        List<JSONObject> items = s.table("Shop_user_PaletteSub");
        for (JSONObject colour : s.table("App_PaletteSub")) {
            if (colour.getIntValue("mainId") != palette.getIntValue("id")) continue;
            JSONObject item = new JSONObject(true);
            item.putAll(colour);
            item.put("id", nextId(items));
            item.put("mainId", room.getIntValue("id"));
            items.add(item);
        }
        owner.put("isSchemeShared", 0);
        return room;
    }

    private static Object deletePalette(BackendServer s, String table, JSONObject p) {
        JSONObject room = room(s, p.getIntValue("id"));
        if (room.getBooleanValue("isLocked")) throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "该房间已经被锁定，不能删除");
        s.table("Shop_user_PaletteMain").remove(room);
        s.table("Shop_user_PaletteSub").removeIf(item -> item.getIntValue("mainId") == room.getIntValue("id"));
        return null;
    }

    private static Object modifyRoomArea(BackendServer s, String table, JSONObject p) {
        JSONObject room = room(s, p.getIntValue("roomid"));
        if (p.getDoubleValue("area") <= 0) throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "房间面积必须大于零");
        room.put("area", p.getIntValue("area"));
        price(s, room);
        return room;
    }

    private static Object vrRoomSamples(BackendServer s, String table, JSONObject p) {
        JSONObject vrRoom = template(s, required(p, "vrRoomNum"));
        JSONObject answer = new JSONObject(true);
        answer.put("vrRoom", vrRoom);
        answer.put("vrItems", samples(s, vrRoom.getString("number")));
        return answer;
    }

    /** The room's colours become the template's walls as configured; its areas and price follow. */
    private static Object createVRRoom(BackendServer s, String table, JSONObject p) {
        JSONObject vrRoom = template(s, required(p, "vrRoomNum"));
        JSONArray vrItems = p.getJSONArray("vrItems");
        if (vrItems == null || vrItems.isEmpty()) throw new BackendServer.Refused(BackendServer.MISSING, "缺少效果图的色卡");
        JSONObject room = room(s, vrItems.getJSONObject(0).getIntValue("mainId"));
        List<JSONObject> walls = samples(s, vrRoom.getString("number"));
        List<JSONObject> items = s.table("Shop_user_PaletteSub");
        items.removeIf(item -> item.getIntValue("mainId") == room.getIntValue("id"));
        for (int i = 0; i < vrItems.size(); i++) {
            JSONObject v = vrItems.getJSONObject(i);
            // the wall named by the remark (configured), else the walls whose names hold it (template used directly)
            String remark = String.valueOf(v.getString("subRemark"));
            double area = 0;
            for (JSONObject wall : walls) if (wall.getString("name").equals(remark)) area = wall.getDoubleValue("sampleArea");
            if (area == 0)
                for (JSONObject wall : walls) if (wall.getString("name").contains(remark)) area += wall.getDoubleValue("sampleArea");
            JSONObject item = new JSONObject(true);
            item.put("id", nextId(items));
            item.put("mainId", room.getIntValue("id"));
            for (String f : new String[]{"subRemark", "sampleName", "hexString", "brandName", "cardTypeNum", "cardTypeName", "l", "a", "b"})
                item.put(f, v.get(f));
            item.put("sampleArea", area);
            item.put("stopFlag", 0);
            items.add(item);
        }
        room.put("vrRoomNum", vrRoom.getString("number"));
        room.put("vrRoomArea", vrRoom.getIntValue("roomArea"));
        if (room.getIntValue("area") <= 0) room.put("area", vrRoom.getIntValue("roomArea"));
        price(s, room);
        JSONObject answer = new JSONObject(true);
        answer.put("price", room.get("price"));
        answer.put("roomArea", room.get("area"));
        answer.put("vrRoomArea", room.get("vrRoomArea"));
        answer.put("totalDecoArea", room.get("decoArea"));
        return answer;
    }

    /** The space image of a room (sub: the room's colours) with its VR image made. */
    private static Object createSpace(BackendServer s, String table, JSONObject p) {
        JSONObject space = find(s, "App_Space", "number", required(p, "spaceNum"));
        if (space == null) throw new BackendServer.Refused(BackendServer.NOT_FOUND, "空间不存在");
        JSONArray sub = p.getJSONArray("sub");
        if (sub == null || sub.isEmpty()) throw new BackendServer.Refused(BackendServer.MISSING, "缺少房间的色卡");
        JSONObject first = sub.getJSONObject(0);
        JSONObject room = room(s, first.containsKey("mainId") ? first.getIntValue("mainId") : first.getIntValue("id"));
        if (isEmpty(room.getString("vrRoomNum"))) throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "请先生成VR效果图再生成空间图");
        JSONArray colours = new JSONArray();
        for (int i = 0; i < sub.size(); i++) {
            JSONObject colour = new JSONObject(true);
            for (String f : new String[]{"subRemark", "sampleName", "hexString"}) colour.put(f, sub.getJSONObject(i).get(f));
            colours.add(colour);
        }
        room.put("spaceNum", space.getString("number"));
        room.put("spaceColors", colours);
        return null;
    }

    /** Each colour's paint area and face-paint weight over the owner's rooms, and the totals. */
    private static Object goodsConsume(BackendServer s, String table, JSONObject p) {
        int ownerId = p.getIntValue("shopuser_id");
        Map<String, JSONObject> colours = new LinkedHashMap<>();
        double roomArea = 0, paintArea = 0;
        for (JSONObject room : s.table("Shop_user_PaletteMain")) {
            if (room.getIntValue("shopuser_id") != ownerId || room.getIntValue("stopFlag") != 0) continue;
            roomArea += room.getDoubleValue("area");
            for (JSONObject item : items(s, room)) {
                double area = item.getDoubleValue("sampleArea") * scale(room);
                JSONObject colour = colours.computeIfAbsent(item.getString("sampleName"), name -> {
                    JSONObject c = new JSONObject(true);
                    c.put("sampleName", name);
                    c.put("hexString", item.getString("hexString"));
                    c.put("area", 0.0);
                    return c;
                });
                colour.put("area", colour.getDoubleValue("area") + area);
                paintArea += area;
            }
        }
        for (JSONObject c : colours.values()) {
            c.put("weight", round1(c.getDoubleValue("area") * FACE_COATS * FACE_KG));
            c.put("area", round1(c.getDoubleValue("area")));
        }
        JSONObject room = new JSONObject(true);
        room.put("roomArea", Math.round(roomArea));
        room.put("roomSampleArea", Math.round(paintArea));
        room.put("roomFace", round1(paintArea * FACE_COATS * FACE_KG));
        room.put("roomBack", round1(paintArea * BACK_COATS * BACK_KG));
        JSONObject answer = new JSONObject(true);
        answer.put("colorList", new ArrayList<>(colours.values()));
        answer.put("room", room);
        return answer;
    }

    /** The face (type 0) or primer (type 1) goods on sale, cheapest first for the paint needed. */
    private static Object goodsProposal(BackendServer s, String table, JSONObject p) {
        int type = p.getIntValue("type");
        double need = p.getDoubleValue(type == 0 ? "roomFace" : "roomBack");
        List<JSONObject> goods = new ArrayList<>();
        for (JSONObject g : s.table("Shop_goods"))
            if (g.getIntValue("paint_type") == type && g.getIntValue("is_on_sale") != 0 && g.getDoubleValue("unit") > 0) goods.add(g);
        goods.sort(Comparator.comparingDouble(g -> Math.ceil(need / g.getDoubleValue("unit")) * g.getDoubleValue("retail_price")));
        return goods;
    }

    /** Sets the room's paint area and price from its colours. */
    private static void price(BackendServer s, JSONObject room) {
        double deco = 0, price = 0;
        for (JSONObject item : items(s, room)) {
            double area = item.getDoubleValue("sampleArea") * scale(room);
            JSONObject cardType = find(s, "Gy_CardType", "number", item.getString("cardTypeNum"));
            deco += area;
            price += area * (cardType == null ? 0 : cardType.getDoubleValue("floorPrice"));
        }
        room.put("decoArea", Math.round(deco));
        room.put("price", Math.round(price));
    }

    private static double scale(JSONObject room) {
        double vr = room.getDoubleValue("vrRoomArea"), area = room.getDoubleValue("area");
        return vr > 0 && area > 0 ? area / vr : 1;
    }

    private static List<JSONObject> items(BackendServer s, JSONObject room) {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : s.table("Shop_user_PaletteSub")) if (item.getIntValue("mainId") == room.getIntValue("id")) items.add(item);
        return items;
    }

    private static List<JSONObject> samples(BackendServer s, String vrRoomNum) {
        List<JSONObject> walls = new ArrayList<>();
        for (JSONObject wall : s.table("App_VRRoomSample")) if (vrRoomNum.equals(wall.getString("vrRoomNum"))) walls.add(wall);
        walls.sort(Comparator.comparingInt(w -> w.getIntValue("id")));
        return walls;
    }

    private static JSONObject template(BackendServer s, String number) {
        JSONObject vrRoom = find(s, "App_VRRoom", "number", number);
        if (vrRoom == null) throw new BackendServer.Refused(BackendServer.NOT_FOUND, "VR模版不存在：" + number);
        return vrRoom;
    }

    private static JSONObject room(BackendServer s, int id) {
        JSONObject room = find(s, "Shop_user_PaletteMain", "id", id);
        if (room == null) throw new BackendServer.Refused(BackendServer.NOT_FOUND, "房间不存在：" + id);
        return room;
    }

    private static JSONObject find(BackendServer s, String table, String field, Object value) {
        for (JSONObject row : s.table(table)) if (String.valueOf(value).equals(String.valueOf(row.get(field)))) return row;
        return null;
    }

    private static String required(JSONObject p, String key) {
        if (isEmpty(p.getString(key))) throw new BackendServer.Refused(BackendServer.MISSING, "缺少参数：" + key);
        return p.getString(key);
    }

    private static int nextId(List<JSONObject> rows) {
        int id = 0;
        for (JSONObject row : rows) id = Math.max(id, row.getIntValue("id"));
        return id + 1;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** The page of these rows that a PagerFilter asks for, as BackendServer lists a table: {total, recordList}. */
    private static JSONObject page(List<JSONObject> all, JSONObject filter) {
        List<JSONObject> rows = new ArrayList<>();
        try {
            Where where = Where.parse(filter.getString("strWhere"));
            for (JSONObject row : all) if (where.test(row)) rows.add(row);
        } catch (IllegalArgumentException e) {
            throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "查询条件无法识别：" + e.getMessage());
        }
        return BackendServer.page(rows, filter);
    }
}
