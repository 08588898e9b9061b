/*
 * Stand-in for Umeng's push SDK (the served 6.0.1 lacks this API): the answer to an alias request.
 */
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}
