/*
 * Stand-in for the MTop client library (android.taobao.apirequest, not served by any registry):
 * calls an api gateway over HTTP. See ApiRequestMgr.
 */
package android.taobao.apirequest;

/** A synchronous call: where it goes and how its answer is read. */
public interface ConnectorHelper {

    String getApiUrl();

    /** Reads the response body (null when the call failed). */
    Object syncPaser(byte[] data);
}
