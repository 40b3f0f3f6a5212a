/*
 * Stand-in for Huawei HMS Scan Kit's HmsScanBase (com.huawei.hms:scan, not served): the scan type
 * flags.
 */
package com.huawei.hms.ml.scan;

public class HmsScanBase {
    public static final int ALL_SCAN_TYPE = 0;
    public static final int QRCODE_SCAN_TYPE = 1;
}
