// Stand-in for Huawei AGConnect (not served here): the SDK's network switch; kept, nothing goes out either way.
package com.huawei.agconnect.common.network;

public class AccessNetworkManager {
    private static final AccessNetworkManager instance = new AccessNetworkManager();

    private boolean accessNetwork;

    private AccessNetworkManager() {
    }

    public static AccessNetworkManager getInstance() {
        return instance;
    }

    public void setAccessNetwork(boolean accessNetwork) {
        this.accessNetwork = accessNetwork;
    }

    public boolean isAccessNetwork() {
        return accessNetwork;
    }
}
