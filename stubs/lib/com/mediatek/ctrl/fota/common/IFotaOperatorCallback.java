/*
 * Stand-in for the MediaTek FOTA operator's callback (shared/DESIGN.md: a plain device stand-in).
 * Status: 2 transferring, 3 done, negative failed (-7 low battery).
 */
package com.mediatek.ctrl.fota.common;

public interface IFotaOperatorCallback {
    void onCustomerInfoReceived(String info);

    void onFotaTypeReceived(int type);

    void onFotaVersionReceived(FotaVersion version);

    void onProgress(int progress);

    void onConnectionStateChange(int state);

    void onStatusReceived(int status);
}
