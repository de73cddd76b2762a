/* Stand-in for the device security SDK (shared/DESIGN.md): the security token is derived from the device id. */
package com.taobao.dp.client;

public interface IInitResultListener {
    void onInitFinished(String token, int result);
}
