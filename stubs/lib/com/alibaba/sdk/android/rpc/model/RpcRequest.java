/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.rpc.model;

import java.util.Map;

public class RpcRequest {
    public String target;
    public String version;
    public Map<String, Object> params;
}
