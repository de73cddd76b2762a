/*
 * Stand-in for the MTop client library (android.taobao.apirequest, not served by any registry):
 * calls an api gateway over HTTP. See ApiRequestMgr.
 */
package android.taobao.apirequest;

public interface AsyncDataListener {

    /** Called on the main thread when the call is over. */
    void onDataArrive(ApiResult result);
}
