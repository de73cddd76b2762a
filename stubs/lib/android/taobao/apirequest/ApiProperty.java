/*
 * Stand-in for the MTop client library (android.taobao.apirequest, not served by any registry):
 * calls an api gateway over HTTP. See ApiRequestMgr.
 */
package android.taobao.apirequest;

import java.util.Map;

/** How a call is made: GET, or POST with a body, and extra headers. */
public class ApiProperty {
    boolean post;
    byte[] postData;
    Map<String, String> header;

    public void setPost(boolean post) {
        this.post = post;
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public void setConnectionHeader(Map<String, String> header) {
        this.header = header;
    }
}
