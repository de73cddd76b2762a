/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.rpc;

import com.alibaba.sdk.android.rpc.model.RpcRequest;

public interface RpcService {
    /** Sends the request to the RPC gateway and returns its reply text. */
    String invoke(RpcRequest request) throws Exception;
}
