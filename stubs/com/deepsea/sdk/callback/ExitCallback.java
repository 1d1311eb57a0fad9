/* Stand-in for the publisher's SDK (a sign-in and billing service that is not served). */
package com.deepsea.sdk.callback;

public interface ExitCallback {
    void onExit(boolean exit);
}
