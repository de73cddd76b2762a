package com.elterix.business.bean;

import com.elterix.common.bean.TaskResult;

/**
 * A card server's answer: its own result_code and result_msg, the time stamp, and data as JSON
 * text.
 */
public class ServerResponse extends TaskResult<String> {
    private String response_time_stamp;

    public String getResponse_time_stamp() {
        return response_time_stamp;
    }

    @Override
    public String toString() {
        return "ServerResponse{result_code=" + getResult_code() + ", result_msg=" + getResult_msg()
                + ", response_time_stamp=" + response_time_stamp + ", data=" + getData() + "}";
    }
}
