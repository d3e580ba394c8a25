/*
 * Callback that receives either a string-keyed result map or an error message.
 */
package com.smart.android.smartcus.api;

import java.util.Map;

public interface IMapCallBack {
    void success(Map<String, Object> map);

    void failure(String error);
}
