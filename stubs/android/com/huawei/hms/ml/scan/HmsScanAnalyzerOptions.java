/*
 * Stand-in for Huawei HMS Scan Kit's HmsScanAnalyzerOptions (com.huawei.hms:scan, not served): the
 * code types to look for and whether the picture is a photo (decoded more thoroughly).
 */
package com.huawei.hms.ml.scan;

public class HmsScanAnalyzerOptions {
    public final int[] scanTypes;
    public final boolean photoMode;

    private HmsScanAnalyzerOptions(int[] scanTypes, boolean photoMode) {
        this.scanTypes = scanTypes;
        this.photoMode = photoMode;
    }

    public static class Creator {
        private int[] scanTypes = {HmsScanBase.ALL_SCAN_TYPE};
        private boolean photoMode;

        public Creator setHmsScanTypes(int type, int... otherTypes) {
            scanTypes = new int[otherTypes.length + 1];
            scanTypes[0] = type;
            System.arraycopy(otherTypes, 0, scanTypes, 1, otherTypes.length);
            return this;
        }

        public Creator setPhotoMode(boolean photoMode) {
            this.photoMode = photoMode;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes, photoMode);
        }
    }
}
