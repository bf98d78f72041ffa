package com.qiniu.auth;

import org.json.JSONObject;

/**
 * Stand-in for the callback type of the old cloud storage SDK, which is not served: only the members
 * the app calls. CloudManager.uploadImage(Uri, BaseUploadCallback) drives it over the current SDK.
 */
public abstract class JSONObjectRet {
    public abstract void onSuccess(JSONObject resp);

    public abstract void onFailure(Exception ex);

    public void onProcess(long current, long total) {
    }
}
