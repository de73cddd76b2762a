/*
 * Stand-in for the MTop client library (android.taobao.apirequest, not served by any registry):
 * calls an api gateway over HTTP. See ApiRequestMgr.
 */
package android.taobao.apirequest;

/** The handle of an asynchronous call. */
public final class ApiID {

    ApiID() {
    }
}
