package backend;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/** The backend's named actions for one area of the app (filled by that area's issue). */
final class AccountActions {
    static void register(Map<String, BackendServer.Action> actions) {
        actions.put("Gy_Customer/AddCustomer", AccountActions::addCustomer);
    }

    /**
     * Saves a service centre from its profile: the customer with the record's id takes the fields posted (a record
     * without a known id is added); answers the saved record. A user name another customer has is refused
     * with Errno 50003.
     */
    private static Object addCustomer(BackendServer server, String table, JSONObject record) {
        List<JSONObject> rows = server.table(table);
        int id = record.getIntValue("id");
        String userName = record.getString("userName");
        JSONObject saved = null;
        for (JSONObject row : rows) {
            if (row.getIntValue("id") == id) saved = row;
            else if (userName != null && !userName.isEmpty() && userName.equalsIgnoreCase(row.getString("userName")))
                throw new BackendServer.Refused(50003, "用户名已被占用：" + userName);
        }
        if (saved == null) {
            int max = 0;
            for (JSONObject row : rows) max = Math.max(max, row.getIntValue("id"));
            saved = new JSONObject(true);
            record.put("id", max + 1);
            rows.add(saved);
        }
        saved.putAll(record);
        return saved;
    }
}
