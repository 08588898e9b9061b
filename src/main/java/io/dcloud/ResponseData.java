package io.dcloud;

/**
 * The backend's answer to a quote request: code 1 means success, and data holds {"data": {"price": ...}}.
 */
public class ResponseData {
    private int code;
    private String msg;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
