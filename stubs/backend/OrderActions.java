package backend;

import java.util.Map;

/** The backend's named actions for one area of the app (filled by that area's issue). */
final class OrderActions {
    static void register(Map<String, BackendServer.Action> actions) {
    }
}
