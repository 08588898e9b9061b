package io.dcloud;

/**
 * Answer of one NetWork request, always called on the main thread. List requests answer through
 * onSuccessList, the quote request through onSuccess; onError gets a message when the server can't
 * be reached or answers with an error status.
 */
public interface OnRequestResultListener {
    void onSuccess(ResponseData data);

    void onSuccessList(ResponseListData data);

    void onError(String msg);
}
