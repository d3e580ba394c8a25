package backend;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The backend's named actions for the home-owners area (Shop_user and the mall tables around it), and the
 * palette / colour services the owner screens reach at /api/palette, /api/scheme and /api/color.
 * <ul>
 * <li>Shop_user/ListExtend: Shop_user as its extended view: promotioner is the name of the consultant (Gy_Client)
 * of promoter_id, is_real whether a Gy_Client record is bound to the owner (shopuser_id); filtered, sorted and paged
 * as a plain list.</li>
 * <li>Shop_user/OrderList {user_id}: {main: the owner's Shop_order rows, latest first, sub: their Shop_order_goods
 * lines}.</li>
 * <li>Shop_user/ReplyWxMsgToClient {userInfo, sender, title, message, page}: the WeChat subscription message, handed
 * to the relay (recorded in server.relayed as action ReplyWxMsgToClient); refused when the owner has no
 * weixin_formid.</li>
 * <li>Shop_footprint/List {userId}: {data: per day (surf_time yyyy-MM-dd, latest first), the goods viewed (from
 * Shop_goods) with clicked_count, the views of that goods that day}.</li>
 * <li>Shop_collect/List {userId, typeId, page, size}: {total, data: the favourites with their Shop_goods fields}.</li>
 * <li>palette/PaletteList {app_userid, unionId, cusNum, keyword, needStopFlag, page, size}: table Palette (the
 * inspirations: id, name, nickname, fileUrl, stopFlag, app_userid, unionId, cusNum, createTime): those of the
 * service centre cusNum (when given) made by app user app_userid (when &gt; 0) or WeChat user unionId (when given),
 * whose name or nickname holds keyword; stopped ones only when needStopFlag; latest first.</li>
 * <li>palette/FavoriesPaletteList {app_userid, unionId, page, size}: the Palette rows the user keeps in
 * Palette_Favorite (palette_id, app_userid, unionId, add_time).</li>
 * <li>scheme/favlist {userId, page, size}: the palettes (App_PaletteMain, by number) an owner keeps in
 * Scheme_Favorite (user_id, number, add_time).</li>
 * <li>color/GetColorFavority and color/ColorFavoriesList {app_userid, unionId, page, size}: the user's rows of
 * Color_Favorite (hexString, rgb, add_time) and Color_CaseFavorite (name, hex1..hex5, hexString, add_time).</li>
 * </ul>
 * The services answer {total, data} pages (page from 1).
 */
final class OwnerActions {
    static void register(Map<String, BackendServer.Action> actions) {
        actions.put("Shop_user/ListExtend", OwnerActions::ownerList);
        actions.put("Shop_user/OrderList", OwnerActions::orderList);
        actions.put("Shop_user/ReplyWxMsgToClient", OwnerActions::replyWxMsg);
        actions.put("Shop_footprint/List", OwnerActions::footprints);
        actions.put("Shop_collect/List", OwnerActions::collects);
        actions.put("palette/PaletteList", OwnerActions::paletteList);
        actions.put("palette/FavoriesPaletteList", OwnerActions::favouritePalettes);
        actions.put("scheme/favlist", OwnerActions::favouriteSchemes);
        actions.put("color/GetColorFavority", (server, service, p) -> page(userRows(server, "Color_Favorite", p), p));
        actions.put("color/ColorFavoriesList", (server, service, p) -> page(userRows(server, "Color_CaseFavorite", p), p));
    }

    private static Object ownerList(BackendServer server, String table, JSONObject filter) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject owner : server.table("Shop_user")) {
            JSONObject row = new JSONObject(new LinkedHashMap<>(owner));
            JSONObject promoter = first(server.table("Gy_Client"), c -> c.getIntValue("id") == owner.getIntValue("promoter_id"));
            row.put("promotioner", owner.getIntValue("promoter_id") > 0 && promoter != null ? promoter.getString("name") : null);
            row.put("is_real", first(server.table("Gy_Client"), c -> c.getIntValue("shopuser_id") == owner.getIntValue("id")) != null ? 1 : 0);
            rows.add(row);
        }
        Where where;
        try {
            where = Where.parse(filter.getString("strWhere"));
        } catch (IllegalArgumentException e) {
            throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "查询条件无法识别：" + e.getMessage());
        }
        rows.removeIf(row -> !where.test(row));
        return BackendServer.page(rows, filter);
    }

    private static Object orderList(BackendServer server, String table, JSONObject params) {
        int user = params.getIntValue("user_id");
        List<JSONObject> main = new ArrayList<>(), sub = new ArrayList<>();
        for (JSONObject order : server.table("Shop_order")) if (order.getIntValue("user_id") == user) main.add(order);
        main.sort(Comparator.comparing((JSONObject o) -> o.getLongValue("add_time")).reversed());
        for (JSONObject line : server.table("Shop_order_goods"))
            if (first(main, o -> o.getIntValue("id") == line.getIntValue("order_id")) != null) sub.add(line);
        JSONObject answer = new JSONObject(true);
        answer.put("main", main);
        answer.put("sub", sub);
        return answer;
    }

    private static Object replyWxMsg(BackendServer server, String table, JSONObject params) {
        JSONObject owner = params.getJSONObject("userInfo");
        if (owner == null || owner.getString("weixin_formid") == null || owner.getString("weixin_formid").isEmpty())
            throw new BackendServer.Refused(BackendServer.MISSING, "该业主没有订阅微信消息");
        JSONObject message = new JSONObject(true);
        message.put("action", "ReplyWxMsgToClient");
        message.put("touser", owner.getString("weixin_openid"));
        message.put("formid", owner.getString("weixin_formid"));
        message.put("user_id", owner.getIntValue("id"));
        for (String key : new String[]{"sender", "title", "message", "page"}) message.put(key, params.getString(key));
        server.relayed.add(message);
        System.out.println("relay " + message.toJSONString());
        return null;
    }

    private static Object footprints(BackendServer server, String table, JSONObject params) {
        int user = params.getIntValue("userId");
        List<JSONObject> visits = new ArrayList<>();
        for (JSONObject f : server.table("Shop_footprint")) if (f.getIntValue("user_id") == user) visits.add(f);
        visits.sort(Comparator.comparing((JSONObject f) -> f.getLongValue("add_time")).reversed());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, Map<Integer, JSONObject>> days = new LinkedHashMap<>();
        for (JSONObject visit : visits) {
            String surf = day.format(new Date(visit.getLongValue("add_time")));
            JSONObject entry = days.computeIfAbsent(surf, d -> new LinkedHashMap<>()).computeIfAbsent(visit.getIntValue("goods_id"), id -> {
                JSONObject e = goods(server, id);
                e.put("id", visit.getIntValue("id"));
                e.put("surf_time", surf);
                e.put("clicked_count", 0);
                return e;
            });
            entry.put("clicked_count", entry.getIntValue("clicked_count") + 1);
        }
        List<List<JSONObject>> data = new ArrayList<>();
        for (Map<Integer, JSONObject> goods : days.values()) data.add(new ArrayList<>(goods.values()));
        JSONObject answer = new JSONObject(true);
        answer.put("data", data);
        return answer;
    }

    private static Object collects(BackendServer server, String table, JSONObject params) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : server.table("Shop_collect")) {
            if (c.getIntValue("user_id") != params.getIntValue("userId") || c.getIntValue("type_id") != params.getIntValue("typeId")) continue;
            JSONObject row = goods(server, c.getIntValue("value_id"));
            row.putAll(c);
            rows.add(row);
        }
        rows.sort(Comparator.comparing((JSONObject c) -> c.getLongValue("add_time")).reversed());
        return page(rows, params);
    }

    /** The goods' fields as the mall lists give them (goods_id, goods_name and name, goods_brief, price, pictures). */
    private static JSONObject goods(BackendServer server, int id) {
        JSONObject g = first(server.table("Shop_goods"), r -> r.getIntValue("id") == id);
        JSONObject e = new JSONObject(true);
        e.put("goods_id", id);
        if (g == null) return e;
        e.put("goods_name", g.getString("name"));
        e.put("name", g.getString("name"));
        e.put("goods_brief", g.getString("goods_brief"));
        e.put("retail_price", g.get("retail_price"));
        e.put("list_pic_url", g.getString("list_pic_url"));
        e.put("primary_pic_url", g.getString("primary_pic_url"));
        return e;
    }

    private static Object paletteList(BackendServer server, String service, JSONObject p) {
        String cusNum = p.getString("cusNum"), keyword = p.getString("keyword");
        boolean byUser = p.getIntValue("app_userid") > 0 || !isEmpty(p.getString("unionId"));
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject palette : server.table("Palette")) {
            if (!isEmpty(cusNum) && !cusNum.equals(palette.getString("cusNum"))) continue;
            if (byUser && !ofUser(palette, p)) continue;
            if (!p.getBooleanValue("needStopFlag") && palette.getBooleanValue("stopFlag")) continue;
            if (!isEmpty(keyword) && !(contains(palette.getString("name"), keyword) || contains(palette.getString("nickname"), keyword)))
                continue;
            rows.add(palette);
        }
        rows.sort(Comparator.comparing((JSONObject r) -> r.getIntValue("id")).reversed());
        return page(rows, p);
    }

    private static Object favouritePalettes(BackendServer server, String service, JSONObject p) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject fav : userRows(server, "Palette_Favorite", p)) {
            JSONObject palette = first(server.table("Palette"), r -> r.getIntValue("id") == fav.getIntValue("palette_id"));
            if (palette != null) rows.add(palette);
        }
        return page(rows, p);
    }

    private static Object favouriteSchemes(BackendServer server, String service, JSONObject p) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject fav : server.table("Scheme_Favorite")) {
            if (fav.getIntValue("user_id") != p.getIntValue("userId")) continue;
            JSONObject palette = first(server.table("App_PaletteMain"), r -> fav.getString("number").equals(r.getString("number")));
            if (palette != null) rows.add(palette);
        }
        return page(rows, p);
    }

    /** A user's rows of a favourites table (app_userid / unionId), latest first. */
    private static List<JSONObject> userRows(BackendServer server, String table, JSONObject p) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : server.table(table)) if (ofUser(row, p)) rows.add(row);
        rows.sort(Comparator.comparing((JSONObject r) -> r.getLongValue("add_time")).reversed());
        return rows;
    }

    private static boolean ofUser(JSONObject row, JSONObject p) {
        int app = p.getIntValue("app_userid");
        String union = p.getString("unionId");
        return (app > 0 && row.getIntValue("app_userid") == app) || (!isEmpty(union) && union.equals(row.getString("unionId")));
    }

    /** {total, data} of one page (page from 1, size rows). */
    private static JSONObject page(List<JSONObject> rows, JSONObject p) {
        int size = p.getIntValue("size") > 0 ? p.getIntValue("size") : rows.size();
        int from = Math.min(rows.size(), (Math.max(1, p.getIntValue("page")) - 1) * size);
        JSONObject answer = new JSONObject(true);
        answer.put("total", rows.size());
        answer.put("data", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size))));
        return answer;
    }

    private static JSONObject first(List<JSONObject> rows, Predicate<JSONObject> test) {
        for (JSONObject row : rows) if (test.test(row)) return row;
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static boolean contains(String text, String part) {
        return text != null && text.toLowerCase().contains(part.toLowerCase());
    }
}
