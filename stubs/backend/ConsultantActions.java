package backend;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The consultants' actions: adding a consultant (Gy_Client/AddClient) and their money (Gy_Customer/CustomerPay,
 * Gy_Customer/ClientTotal), computed from the App_PayBill and App_Settlement records.
 * A pay bill of payType 1 is a payment the service centre made to one of its consultants (PayToClientFragment
 * writes PayType 1); kjYear / kjMonth is the accounting month of a bill or a settlement.
 */
final class ConsultantActions {

    /** The Errno the app reads as "this mobile is already a consultant's". */
    static final int MOBILE_TAKEN = 50003;

    static void register(Map<String, BackendServer.Action> actions) {
        actions.put("Gy_Client/AddClient", ConsultantActions::addClient);
        actions.put("Gy_Customer/CustomerPay", ConsultantActions::customerPay);
        actions.put("Gy_Customer/ClientTotal", ConsultantActions::clientTotal);
    }

    /** A new consultant of the posted fields, with the next id and a number of its own; a mobile held is refused. */
    private static Object addClient(BackendServer server, String table, JSONObject params) {
        String name = params.getString("name"), mobile = params.getString("mobile");
        if (name == null || name.trim().isEmpty() || mobile == null || mobile.trim().isEmpty())
            throw new BackendServer.Refused(BackendServer.MISSING, "缺少顾问姓名或手机号码");
        List<JSONObject> clients = server.table("Gy_Client");
        int id = 0;
        for (JSONObject c : clients) {
            if (mobile.trim().equals(String.valueOf(c.get("mobile")).trim()))
                throw new BackendServer.Refused(MOBILE_TAKEN, "手机号码已被其他顾问使用：" + mobile);
            id = Math.max(id, c.getIntValue("id"));
        }
        JSONObject client = new JSONObject(true);
        client.putAll(params);
        client.put("id", id + 1);
        String number;
        for (int n = id + 1; ; n++) {
            String candidate = String.format("CL%03d", n);
            if (clients.stream().noneMatch(c -> candidate.equalsIgnoreCase(c.getString("number")))) {
                number = candidate;
                break;
            }
        }
        client.put("number", number);
        client.putIfAbsent("stopFlag", 0);
        client.putIfAbsent("is_real", 0);
        client.putIfAbsent("lastloginDate", 0);
        clients.add(client);
        return client;
    }

    /**
     * The payments of one month (year / month 0: this month) to the consultants of a service centre (cusNum) or to
     * one consultant (clientNum), newest first and paged: {year, month, total, money, payList}.
     */
    private static Object customerPay(BackendServer server, String table, JSONObject params) {
        String cusNum = params.getString("cusNum"), clientNum = params.getString("clientNum");
        if (empty(cusNum) && empty(clientNum)) throw new BackendServer.Refused(BackendServer.MISSING, "缺少 cusNum 或 clientNum");
        LocalDate now = LocalDate.now();
        int year = params.getIntValue("year"), month = params.getIntValue("month");
        if (year == 0 || month == 0) {
            year = now.getYear();
            month = now.getMonthValue();
        }
        List<JSONObject> bills = new ArrayList<>();
        for (JSONObject bill : server.table("App_PayBill")) {
            if (bill.getIntValue("payType") == 1 && of(bill, cusNum, clientNum)
                    && bill.getIntValue("kjYear") == year && bill.getIntValue("kjMonth") == month) bills.add(bill);
        }
        bills.sort(Comparator.comparingInt((JSONObject b) -> b.getIntValue("id")).reversed());
        int size = params.getIntValue("size") > 0 ? params.getIntValue("size") : 50;
        int from = Math.min(bills.size(), (Math.max(1, params.getIntValue("page")) - 1) * size);
        List<JSONObject> page = new ArrayList<>();
        for (JSONObject bill : bills.subList(from, Math.min(bills.size(), from + size))) {
            JSONObject row = new JSONObject(true);
            for (String key : new String[]{"id", "name", "clientName", "clientNum", "payMoney", "kjYear", "kjMonth"})
                row.put(key, bill.get(key));
            page.add(row);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("year", year);
        answer.put("month", month);
        answer.put("total", bills.size());
        answer.put("money", sum(bills, "payMoney"));
        answer.put("payList", page);
        return answer;
    }

    /**
     * One consultant's totals: money, all its settled commission (clientMoney); month / lastMonth, the commission
     * of this and last accounting month; monthPay / lastMonthPay, what it was paid in those months.
     */
    private static Object clientTotal(BackendServer server, String table, JSONObject params) {
        String clientNum = params.getString("clientNum");
        if (empty(clientNum)) throw new BackendServer.Refused(BackendServer.MISSING, "缺少 clientNum");
        LocalDate now = LocalDate.now(), last = now.minusMonths(1);
        List<JSONObject> settlements = new ArrayList<>(), thisMonth = new ArrayList<>(), lastMonth = new ArrayList<>();
        for (JSONObject s : server.table("App_Settlement")) {
            if (!of(s, null, clientNum)) continue;
            settlements.add(s);
            if (in(s, now)) thisMonth.add(s);
            if (in(s, last)) lastMonth.add(s);
        }
        List<JSONObject> paidThisMonth = new ArrayList<>(), paidLastMonth = new ArrayList<>();
        for (JSONObject bill : server.table("App_PayBill")) {
            if (bill.getIntValue("payType") != 1 || !of(bill, null, clientNum)) continue;
            if (in(bill, now)) paidThisMonth.add(bill);
            if (in(bill, last)) paidLastMonth.add(bill);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("money", sum(settlements, "clientMoney"));
        answer.put("month", sum(thisMonth, "clientMoney"));
        answer.put("lastMonth", sum(lastMonth, "clientMoney"));
        answer.put("monthPay", sum(paidThisMonth, "payMoney"));
        answer.put("lastMonthPay", sum(paidLastMonth, "payMoney"));
        return answer;
    }

    private static boolean of(JSONObject row, String cusNum, String clientNum) {
        return (empty(cusNum) || cusNum.equalsIgnoreCase(row.getString("cusNum")))
                && (empty(clientNum) || clientNum.equalsIgnoreCase(row.getString("clientNum")));
    }

    private static boolean in(JSONObject row, LocalDate month) {
        return row.getIntValue("kjYear") == month.getYear() && row.getIntValue("kjMonth") == month.getMonthValue();
    }

    private static BigDecimal sum(List<JSONObject> rows, String field) {
        BigDecimal total = BigDecimal.ZERO;
        for (JSONObject row : rows) total = total.add(Objects.requireNonNullElse(row.getBigDecimal(field), BigDecimal.ZERO));
        return total;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
