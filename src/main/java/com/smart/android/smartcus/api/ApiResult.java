package com.smart.android.smartcus.api;

/**
 * The backend's answer as callers read it: Errno 0 is success; otherwise Errmsg says why.
 */
public class ApiResult {
    public int Errno;
    public String Errmsg;
    /** JSON text of the answer's data (an object, an array or a plain value); null when it has none. */
    public String Data;
}
