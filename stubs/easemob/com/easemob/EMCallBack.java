// Stand-in for the chat SDK (com.easemob): the callback of asynchronous chat calls.
// This replacement calls it on the main thread.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
