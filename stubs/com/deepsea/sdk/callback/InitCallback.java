/* Stand-in for the publisher's SDK (a sign-in and billing service that is not served). */
package com.deepsea.sdk.callback;

public interface InitCallback {
    void onInitSuccess(int code, String msg);

    void onInitFailed(int code, String msg);

    void onInitError(String msg);
}
