package backend;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A service centre's money (Gy_Customer/...), computed from the mall orders (Shop_order), the settlements
 * (App_Settlement) and the pay bills (App_PayBill) the stand-in holds.
 * <ul>
 * <li>An order earns when it is paid and not cancelled or refunded (order_status 201, 300 or 301); the service
 * centre's share is actual_price × its disCount, a consultant's reward actual_price × payDiscount (Gy_Customer),
 * as the screens compute them. An order belongs to the month of its add_time.</li>
 * <li>A pay bill of payType 0 is a payment to the service centre (its income), of payType 1 one it made to a
 * consultant (Gy_Customer/CustomerPay, ConsultantActions); a bill belongs to its accounting month kjYear / kjMonth.</li>
 * </ul>
 */
final class MoneyActions {

    static void register(Map<String, BackendServer.Action> actions) {
        actions.put("Gy_Customer/CustomerMonthIncoming", MoneyActions::monthIncoming);
        actions.put("Gy_Customer/CustomerOrderIncoming", MoneyActions::orderIncoming);
        actions.put("Gy_Customer/CustomerAchivement", MoneyActions::achievement);
        actions.put("Gy_Customer/CustomerIncoming", MoneyActions::incoming);
        actions.put("Gy_Customer/CustomerTotal", MoneyActions::total);
        actions.put("Gy_Customer/CustomerSettlement", MoneyActions::settlement);
        actions.put("Gy_Customer/CreatePayBill", MoneyActions::createPayBill);
        // the pictures of the seeded promotion templates (App_PaletteShareTemplate 7001-7004), 480 × 640
        byte[] picture = picture();
        for (String name : new String[]{"smartcus-SC001-money7001", "smartcus-SC001-money7002", "system-money7003", "smartcus-SC7001-money7004"})
            BackendServer.PRESET_IMAGES.put("/SmartColor/01/Promotion/" + name + ".jpg", picture);
    }

    private static byte[] picture() {
        BufferedImage image = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 640; y++) for (int x = 0; x < 480; x++) image.setRGB(x, y, (x * 255 / 480) << 16 | (y * 255 / 640) << 8 | 0x80);
        return BackendServer.encode(image, "jpg");
    }

    private static final ZoneId ZONE = ZoneId.systemDefault();

    /** This month's share of the service centre's orders: {money}. */
    private static Object monthIncoming(BackendServer server, String table, JSONObject params) {
        String cusNum = required(params, "cusNum");
        JSONObject answer = new JSONObject(true);
        answer.put("money", share(server, ordersOf(server, cusNum, null, LocalDate.now()), "disCount"));
        return answer;
    }

    /**
     * This month's earning orders of a service centre (cusNum) or of one consultant (clientNum), newest first and
     * paged: {total, money, imcomingList}; money is the service centre's share, or the consultant's reward.
     */
    private static Object orderIncoming(BackendServer server, String table, JSONObject params) {
        String cusNum = params.getString("cusNum"), clientNum = params.getString("clientNum");
        if (empty(cusNum) && empty(clientNum)) throw new BackendServer.Refused(BackendServer.MISSING, "缺少 cusNum 或 clientNum");
        List<JSONObject> orders = ordersOf(server, cusNum, clientNum, LocalDate.now());
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject order : page(orders, params)) {
            JSONObject row = new JSONObject(true);
            for (String key : new String[]{"id", "order_sn", "add_time", "actual_price", "order_status", "cusNum", "clientNum", "clientName", "settlementId"})
                row.put(key, order.get(key));
            JSONObject customer = customer(server, order.getString("cusNum"));
            row.put("payDiscount", customer == null ? null : customer.get("payDiscount"));
            rows.add(row);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("total", orders.size());
        answer.put("money", share(server, orders, empty(cusNum) ? "payDiscount" : "disCount"));
        answer.put("imcomingList", rows);
        return answer;
    }

    /** The service centre's share of all its earning orders, in all and per consultant (most first), paged. */
    private static Object achievement(BackendServer server, String table, JSONObject params) {
        String cusNum = required(params, "cusNum");
        Map<String, JSONObject> byClient = new LinkedHashMap<>();
        BigDecimal all = BigDecimal.ZERO;
        for (JSONObject order : ordersOf(server, cusNum, null, null)) {
            BigDecimal share = share(server, List.of(order), "disCount");
            all = all.add(share);
            String clientNum = String.valueOf(order.get("clientNum"));
            JSONObject row = byClient.computeIfAbsent(clientNum.toUpperCase(), k -> {
                JSONObject r = new JSONObject(true);
                r.put("clientNum", order.get("clientNum"));
                r.put("clientName", order.get("clientName"));
                r.put("payMoney", BigDecimal.ZERO);
                return r;
            });
            row.put("payMoney", row.getBigDecimal("payMoney").add(share));
        }
        List<JSONObject> clients = new ArrayList<>(byClient.values());
        clients.sort(Comparator.comparing((JSONObject r) -> r.getBigDecimal("payMoney")).reversed());
        JSONObject answer = new JSONObject(true);
        answer.put("total", clients.size());
        answer.put("allIncoming", all);
        answer.put("clientList", page(clients, params));
        return answer;
    }

    /** The payments to the service centre (payType 0) of one accounting month (0/0: this month), newest first. */
    private static Object incoming(BackendServer server, String table, JSONObject params) {
        String cusNum = required(params, "cusNum");
        LocalDate month = month(params);
        List<JSONObject> bills = bills(server, cusNum, 0, month);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject bill : page(bills, params)) {
            JSONObject row = new JSONObject(true);
            for (String key : new String[]{"id", "name", "clientNum", "clientName", "payMoney", "kjYear", "kjMonth"})
                row.put(key, bill.get(key));
            rows.add(row);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("total", bills.size());
        answer.put("year", month.getYear());
        answer.put("month", month.getMonthValue());
        answer.put("money", sum(bills, "payMoney"));
        answer.put("incomingList", rows);
        return answer;
    }

    /**
     * money: all the service centre was paid; month / lastMonth: what it was paid in this and last accounting month;
     * monthPay / lastMonthPay: what it paid its consultants then, as Gy_Customer/CustomerPay counts it.
     */
    private static Object total(BackendServer server, String table, JSONObject params) {
        String cusNum = required(params, "cusNum");
        LocalDate now = LocalDate.now(), last = now.minusMonths(1);
        JSONObject answer = new JSONObject(true);
        answer.put("money", sum(bills(server, cusNum, 0, null), "payMoney"));
        answer.put("month", sum(bills(server, cusNum, 0, now), "payMoney"));
        answer.put("lastMonth", sum(bills(server, cusNum, 0, last), "payMoney"));
        answer.put("monthPay", paid(server, cusNum, now));
        answer.put("lastMonthPay", paid(server, cusNum, last));
        return answer;
    }

    /** The earning orders of a service centre (and of one consultant, clientNum) not yet settled, newest first, paged. */
    private static Object settlement(BackendServer server, String table, JSONObject params) {
        String cusNum = required(params, "cusNum");
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : ordersOf(server, cusNum, params.getString("clientNum"), null))
            if (order.getIntValue("settlementId") <= 0) orders.add(order);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject order : page(orders, params)) {
            JSONObject row = new JSONObject(true);
            for (String key : new String[]{"id", "order_sn", "add_time", "actual_price", "order_status", "cusNum", "clientNum", "clientName", "settlementId"})
                row.put(key, order.get(key));
            rows.add(row);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("total", orders.size());
        answer.put("orderList", rows);
        return answer;
    }

    /**
     * Records a pay bill for a settlement ({settlement, payBill}, the bill's keys as PayToClientFragment writes them)
     * and marks the settlement paid: to its consultant (payType 1) or to its service centre (payType 0).
     */
    private static Object createPayBill(BackendServer server, String table, JSONObject params) {
        JSONObject posted = params.getJSONObject("payBill");
        if (posted == null) throw new BackendServer.Refused(BackendServer.MISSING, "缺少付款单（payBill）");
        JSONObject bill = new JSONObject(true);
        for (Map.Entry<String, Object> e : posted.entrySet())
            bill.put(Character.toLowerCase(e.getKey().charAt(0)) + e.getKey().substring(1), e.getValue());
        int settlementId = bill.getIntValue("settlementId");
        if (settlementId <= 0 && params.getJSONObject("settlement") != null)
            settlementId = params.getJSONObject("settlement").getIntValue("id");
        JSONObject settlement = null;
        for (JSONObject s : server.table("App_Settlement")) if (s.getIntValue("id") == settlementId) settlement = s;
        if (settlement == null) throw new BackendServer.Refused(BackendServer.NOT_FOUND, "结算单不存在：id=" + settlementId);
        int payType = bill.getIntValue("payType");
        String paidFlag = payType == 1 ? "isPayClient" : "isPayCus";
        if (settlement.getBooleanValue(paidFlag)) throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "该结算单已经付款");
        BigDecimal money;
        try {
            money = new BigDecimal(String.valueOf(bill.get("payMoney")).trim());
        } catch (NumberFormatException e) {
            throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "付款金额不是数字：" + bill.get("payMoney"));
        }
        if (money.signum() <= 0) throw new BackendServer.Refused(BackendServer.BAD_REQUEST, "付款金额必须大于零");
        bill.put("payMoney", money);
        bill.put("settlementId", settlementId);
        bill.put("payType", payType);
        for (String key : new String[]{"order_sn", "cusNum", "cusName", "clientNum", "clientName", "kjYear", "kjMonth"})
            if (bill.get(key) == null || "".equals(bill.get(key))) bill.put(key, settlement.get(key));
        bill.put("settleTime", settlement.get("createTime"));
        List<JSONObject> bills = server.table("App_PayBill");
        int id = 0;
        for (JSONObject b : bills) id = Math.max(id, b.getIntValue("id"));
        bill.put("id", id + 1);
        bills.add(bill);
        settlement.put(paidFlag, settlement.get(paidFlag) instanceof Boolean ? (Object) true : (Object) 1);
        return bill;
    }

    // --- the records

    /** The earning orders of a service centre and/or a consultant, of one month (null: all), newest first. */
    private static List<JSONObject> ordersOf(BackendServer server, String cusNum, String clientNum, LocalDate month) {
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : server.table("Shop_order")) {
            int status = order.getIntValue("order_status");
            if (status != 201 && status != 300 && status != 301) continue;
            if (!same(cusNum, order.getString("cusNum")) || !same(clientNum, order.getString("clientNum"))) continue;
            if (month != null && !sameMonth(Instant.ofEpochMilli(order.getLongValue("add_time")).atZone(ZONE).toLocalDate(), month)) continue;
            orders.add(order);
        }
        orders.sort(Comparator.comparingLong((JSONObject o) -> o.getLongValue("add_time"))
                .thenComparingInt(o -> o.getIntValue("id")).reversed());
        return orders;
    }

    /** The orders' actual_price times their service centre's rate (disCount or payDiscount). */
    private static BigDecimal share(BackendServer server, List<JSONObject> orders, String rate) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject order : orders) {
            JSONObject customer = customer(server, order.getString("cusNum"));
            BigDecimal r = customer == null ? null : customer.getBigDecimal(rate);
            BigDecimal price = order.getBigDecimal("actual_price");
            if (r != null && price != null) total = total.add(price.multiply(r));
        }
        return total;
    }

    private static JSONObject customer(BackendServer server, String cusNum) {
        for (JSONObject c : server.table("Gy_Customer")) if (same(cusNum, c.getString("number")) && !empty(cusNum)) return c;
        return null;
    }

    /** The service centre's pay bills of a type, of one accounting month (null: all), newest first. */
    private static List<JSONObject> bills(BackendServer server, String cusNum, int payType, LocalDate month) {
        List<JSONObject> bills = new ArrayList<>();
        for (JSONObject bill : server.table("App_PayBill")) {
            if (bill.getIntValue("payType") != payType || !same(cusNum, bill.getString("cusNum"))) continue;
            if (month != null && (bill.getIntValue("kjYear") != month.getYear() || bill.getIntValue("kjMonth") != month.getMonthValue())) continue;
            bills.add(bill);
        }
        bills.sort(Comparator.comparingInt((JSONObject b) -> b.getIntValue("id")).reversed());
        return bills;
    }

    /** What the service centre paid its consultants in a month, as the CustomerPay action answers it. */
    private static BigDecimal paid(BackendServer server, String cusNum, LocalDate month) {
        BackendServer.Action customerPay = BackendServer.ACTIONS.get("Gy_Customer/CustomerPay");
        if (customerPay == null) return sum(bills(server, cusNum, 1, month), "payMoney");
        JSONObject ask = new JSONObject(true);
        ask.put("cusNum", cusNum);
        ask.put("year", month.getYear());
        ask.put("month", month.getMonthValue());
        ask.put("page", 1);
        ask.put("size", 1);
        return ((JSONObject) customerPay.run(server, "Gy_Customer", ask)).getBigDecimal("money");
    }

    // --- helpers

    private static LocalDate month(JSONObject params) {
        int year = params.getIntValue("year"), month = params.getIntValue("month");
        return year == 0 || month == 0 ? LocalDate.now().withDayOfMonth(1) : LocalDate.of(year, month, 1);
    }

    private static boolean sameMonth(LocalDate a, LocalDate b) {
        return a.getYear() == b.getYear() && a.getMonthValue() == b.getMonthValue();
    }

    private static <T> List<T> page(List<T> rows, JSONObject params) {
        int size = params.getIntValue("size") > 0 ? params.getIntValue("size") : 50;
        int from = Math.min(rows.size(), (Math.max(1, params.getIntValue("page")) - 1) * size);
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
    }

    private static BigDecimal sum(List<JSONObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject row : rows) if (row.getBigDecimal(field) != null) total = total.add(row.getBigDecimal(field));
        return total;
    }

    /** Whether a record's value matches a wanted one (none wanted: any). */
    private static boolean same(String wanted, String value) {
        return empty(wanted) || wanted.trim().equalsIgnoreCase(value == null ? "" : value.trim());
    }

    private static String required(JSONObject params, String key) {
        String value = params.getString(key);
        if (empty(value)) throw new BackendServer.Refused(BackendServer.MISSING, "缺少 " + key);
        return value;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
