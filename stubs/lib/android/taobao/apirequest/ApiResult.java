/*
 * Stand-in for the MTop client library (android.taobao.apirequest, not served by any registry):
 * calls an api gateway over HTTP. See ApiRequestMgr.
 */
package android.taobao.apirequest;

/** The answer of a call: the response body, null when the call failed. */
public class ApiResult {
    public byte[] bytedata;
}
