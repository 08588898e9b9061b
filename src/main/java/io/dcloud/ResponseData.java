package io.dcloud;

/**
 * The backend's answer: code 1 means success and msg says why not. For a quote request data holds
 * {"data": {"price": ...}}.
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
