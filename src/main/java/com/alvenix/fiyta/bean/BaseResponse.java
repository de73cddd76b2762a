package com.alvenix.fiyta.bean;

/**
 * A wallet or server reply: result_code "0" is success, data holds the payload as JSON text.
 */
public class BaseResponse {
    String result_code;
    String result_msg;
    String data;

    public String getResult_code() {
        return result_code;
    }

    public String getResult_msg() {
        return result_msg;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "result_code='" + result_code + '\'' +
                ", result_msg='" + result_msg + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
