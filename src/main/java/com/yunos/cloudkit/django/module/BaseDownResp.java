/*
 * Download result that keeps the open HTTP response, whose entity the caller reads, together with
 * the request that produced it, which owns the underlying connection. Both stay null until their
 * setters run.
 */
package com.yunos.cloudkit.django.module;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 文件下载结果，持有对应的HttpMethod方法与HttpResponse响应对象
 */

public class BaseDownResp extends BaseResp {
     private HttpResponse resp;
     private HttpRequestBase method;

     public HttpResponse getResp() {
          return resp;
     }

     public void setResp(HttpResponse resp) {
          this.resp = resp;
     }

     public HttpRequestBase getMethod() {
          return method;
     }

     public void setMethod(HttpRequestBase method) {
          this.method = method;
     }
}
