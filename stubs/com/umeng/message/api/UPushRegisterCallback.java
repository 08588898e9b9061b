/*
 * Stand-in for Umeng's push SDK (the served 6.0.1 lacks this API): the answer to a registration.
 */
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String desc);
}
