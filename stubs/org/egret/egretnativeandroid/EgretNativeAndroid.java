/*
 * Stand-in for the Egret native runtime (an engine and renderer that is not served). It renders no
 * page: it keeps the settings and the url it is handed, logs the messages sent to the game page,
 * and lets the page's side run the registered interfaces through callFromPage.
 */
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean clearCache;
        public int loadingTimeout;
        public boolean disableNativeRender;
        public String preloadPath;
        public boolean immersiveMode;
        public boolean useCutout;
    }

    public final Config config = new Config();

    private final Context context;
    private final FrameLayout rootFrameLayout;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new ConcurrentHashMap<>();
    private volatile String url;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        rootFrameLayout = new FrameLayout(context);
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        this.url = url;
        Log.i(TAG, "initialize " + url);
        return true;
    }

    public String getUrl() {
        return url;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /** A message to the game page. */
    public void callExternalInterface(String name, String value) {
        Log.i(TAG, "to page " + name + ": " + value);
    }

    /** The game page's side: runs the interface registered under name, as the page's script would. */
    public void callFromPage(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public void pause() {
    }

    public void resume() {
    }
}
