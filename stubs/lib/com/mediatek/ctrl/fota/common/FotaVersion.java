/*
 * Stand-in for the MediaTek FOTA operator's version report (shared/DESIGN.md: a plain device
 * stand-in).
 */
package com.mediatek.ctrl.fota.common;

public class FotaVersion {

    private final String version;

    public FotaVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "FotaVersion[" + version + "]";
    }
}
