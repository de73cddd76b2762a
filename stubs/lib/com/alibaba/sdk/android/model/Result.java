/* Stand-in for the Alibaba SDK (shared/DESIGN.md): plain working replacement, called members only. */
package com.alibaba.sdk.android.model;

public class Result<T> {
    public int code;
    public String message;
    public T data;

    public Result(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }
}
