package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The backend's named actions for orders: the mall's order list with each order's goods lines (Shop_order/List) and
 * the rejection of a tinting order (App_ColouredOrder/DeleteOrder).
 */
final class OrderActions {
    static void register(Map<String, BackendServer.Action> actions) {
        actions.put("Shop_order/List", OrderActions::shopOrders);
        actions.put("App_ColouredOrder/DeleteOrder", OrderActions::deleteColouredOrder);
    }

    /**
     * The mall orders chosen by cusNum, clientNum and user_id (each when given), order_status (-1: all) and strWhere,
     * newest first, page by page: {total, data: [order + goodsList]}. An order's goods lines are the Shop_order_goods
     * records of its id (or the goodsList the record carries itself).
     */
    private static Object shopOrders(BackendServer server, String table, JSONObject params) {
        String cusNum = params.getString("cusNum"), clientNum = params.getString("clientNum");
        int status = params.containsKey("order_status") ? params.getIntValue("order_status") : -1;
        int userId = params.getIntValue("user_id");
        Where where;
        try {
            where = Where.parse(params.getString("strWhere"));
        } catch (IllegalArgumentException e) {
            throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "查询条件无法识别：" + e.getMessage());
        }
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : server.table(table)) {
            if (cusNum != null && !cusNum.isEmpty() && !cusNum.equalsIgnoreCase(order.getString("cusNum"))) continue;
            if (clientNum != null && !clientNum.isEmpty() && !clientNum.equalsIgnoreCase(order.getString("clientNum"))) continue;
            if (userId > 0 && order.getIntValue("user_id") != userId) continue;
            if (status != -1 && order.getIntValue("order_status") != status) continue;
            if (where.test(order)) orders.add(order);
        }
        orders.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("add_time"))
                .thenComparingInt(o -> o.getIntValue("id")).reversed());
        int size = params.containsKey("size") ? params.getIntValue("size") : 10;
        int page = Math.max(1, params.getIntValue("page"));
        int from = Math.min(orders.size(), size > 0 ? (page - 1) * size : 0);
        int to = size > 0 ? Math.min(orders.size(), from + size) : orders.size();
        List<JSONObject> lines = rows(server, "Shop_order_goods");
        JSONArray data = new JSONArray();
        for (JSONObject order : orders.subList(from, to)) {
            JSONObject row = new JSONObject(true);
            row.putAll(order);
            if (!order.containsKey("goodsList")) {
                JSONArray goods = new JSONArray();
                for (JSONObject line : lines) if (line.getIntValue("order_id") == order.getIntValue("id")) goods.add(line);
                row.put("goodsList", goods);
            }
            data.add(row);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("total", orders.size());
        answer.put("data", data);
        return answer;
    }

    /** Rejects a tinting order: removes it and its colour lines (App_ColouredOrderDetail by mainId). */
    private static Object deleteColouredOrder(BackendServer server, String table, JSONObject params) {
        int id = params.getIntValue("id");
        List<JSONObject> orders = server.table(table);
        JSONObject order = null;
        for (JSONObject row : orders) if (row.getIntValue("id") == id) order = row;
        if (order == null) throw new BackendServer.Refused(BackendServer.NOT_FOUND, "订单不存在：id=" + id);
        orders.remove(order);
        rows(server, "App_ColouredOrderDetail").removeIf(line -> line.getIntValue("mainId") == id);
        return order;
    }

    /** The records of a table, none when the seed has no such table. */
    private static List<JSONObject> rows(BackendServer server, String table) {
        try {
            return server.table(table);
        } catch (BackendServer.Refused missing) {
            return new ArrayList<>();
        }
    }
}
