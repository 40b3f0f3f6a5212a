/*
 * Stand-in for Huawei HMS Scan Kit's OnLightVisibleCallBack (com.huawei.hms:scan, not served).
 */
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
