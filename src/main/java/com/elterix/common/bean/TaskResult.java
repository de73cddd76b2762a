package com.elterix.common.bean;

/**
 * Result of a wallet task or of a request: result_code "0" on success, result_msg, and the data.
 * JsonUtil writes it with these field names, which the app reads back.
 */
public class TaskResult<T> {
    private String result_code;
    private String result_msg;
    private T data;

    public String getResult_code() {
        return result_code;
    }

    public void setResult_code(String result_code) {
        this.result_code = result_code;
    }

    public String getResult_msg() {
        return result_msg;
    }

    public void setResult_msg(String result_msg) {
        this.result_msg = result_msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
