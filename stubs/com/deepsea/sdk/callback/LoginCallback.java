/* Stand-in for the publisher's SDK (a sign-in and billing service that is not served). */
package com.deepsea.sdk.callback;

import com.deepsea.login.LoginResult;

public interface LoginCallback {
    void onLoginSuccess(int code, LoginResult result);

    void onLoginFailed(int code, String msg);

    void onLoginError(String msg);
}
