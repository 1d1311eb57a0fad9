/*
 * Stand-in for the publisher's SDK (a sign-in and billing service that is not served). It signs in
 * a guest, logs the roles and orders it is handed, never takes a payment (every order answers
 * onPayFailed), and asks the player before the game exits.
 */
package com.deepsea.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.deepsea.bean.GameRoleBean;
import com.deepsea.bean.PayInfo;
import com.deepsea.login.LoginResult;
import com.deepsea.sdk.callback.ExitCallback;
import com.deepsea.sdk.callback.InitCallback;
import com.deepsea.sdk.callback.LoginCallback;
import com.deepsea.sdk.callback.PayCallback;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Every callback except the exit one runs directly inside the call that receives it, while
 * exitGame answers only when a dialog button is pressed; the single lazily made instance keeps one
 * guest uid, so each login in a process gets that same uid with a fresh random token.
 */
public class SDKEntry {

    private static final String TAG = "SDKEntry";

    private static SDKEntry instance;

    private final String guestUid = UUID.randomUUID().toString();

    public static synchronized SDKEntry getSdkInstance() {
        if (instance == null) {
            instance = new SDKEntry();
        }
        return instance;
    }

    public void initSdk(Activity activity, InitCallback callback, boolean landscape) {
        callback.onInitSuccess(0, "init success");
    }

    public void login(Activity activity, LoginCallback callback) {
        callback.onLoginSuccess(0, new LoginResult(guestUid, UUID.randomUUID().toString()));
    }

    public void uploadUserInfo(Activity activity, GameRoleBean role) {
        Log.i(TAG, "uploadUserInfo " + describe(role));
    }

    public void pay(PayInfo payInfo, PayCallback callback, Activity activity) {
        Log.i(TAG, "pay " + describe(payInfo));
        callback.onPayFailed(-1, "unpaid");
    }

    public void exitGame(Activity activity, final ExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("退出游戏?")
                .setPositiveButton("是", (dialog, which) -> callback.onExit(true))
                .setNegativeButton("否", (dialog, which) -> callback.onExit(false))
                .show();
    }

    public void sdkOnStart(Activity activity) {
    }

    public void sdkOnStop(Activity activity) {
    }

    public void sdkOnResume(Activity activity) {
    }

    public void sdkOnDestroy(Activity activity) {
    }

    public void sdkOnPause(Activity activity) {
    }

    public void sdkOnRestart(Activity activity) {
    }

    public void sdkOnNewIntent(Activity activity, Intent intent) {
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    /** Every field of a bean as name=value. */
    private static String describe(Object bean) {
        StringBuilder text = new StringBuilder();
        // getDeclaredFields gives only the bean class's own fields, in no guaranteed order, and
        // trim drops the final trailing space.
        for (Field field : bean.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            try {
                text.append(field.getName()).append('=').append(field.get(bean)).append(' ');
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return text.toString().trim();
    }
}
