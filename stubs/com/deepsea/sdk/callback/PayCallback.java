/* Stand-in for the publisher's SDK (a sign-in and billing service that is not served). */
package com.deepsea.sdk.callback;

public interface PayCallback {
    void onPaySuccess(int code, String msg);

    void onPayFailed(int code, String msg);

    void onPayError(String msg);
}
