/* Stand-in for the publisher's SDK (a sign-in and billing service that is not served). */
package com.deepsea.login;

public class LoginResult {
    private final String uid;
    private final String token;

    public LoginResult(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
