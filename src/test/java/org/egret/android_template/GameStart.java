/*
 * Runs MainActivity under Robolectric against a local HTTP server over the stubs/cdn/h5 folder,
 * then prints what the update screen and engine show, the effect of each page call, the server's
 * request log and the engine and SDK log lines. Its static helpers are shared with
 * MainActivityTest through static imports. The helpers read MainActivity's private fields
 * nativeAndroid, label, updateBtn and clipDrawable by name through reflection, so renaming any of
 * those fields breaks both test classes at run time, not at compile time.
 */
package org.egret.android_template;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.drawable.ClipDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import cdn.CdnServer;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: `mvn -B test -Dtest=GameStart`. Starts MainActivity as a phone does, against the CDN
 * stand-in serving stubs/cdn/h5, runs until the game has started or the update has failed, prints
 * what the screen shows, then makes the game page's calls. Surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    /**
     * All values are strings. MainActivityTest swaps "enterGame" and "\"role_power\"" with
     * String.replace, which changes every occurrence, so each literal must appear only once here.
     */
    static final String ROLE = "{\"updateType\":\"enterGame\",\"role_id\":\"r1\",\"role_name\":\"Hero\",\"role_level\":\"12\","
            + "\"server_id\":\"s1\",\"server_name\":\"S One\",\"has_gold\":\"50\",\"vip_level\":\"2\",\"create_time\":\"1700000000\",\"role_power\":\"999\"}";

    /**
     * money is "6"; the SDK log is expected to show pay_money=600, that is, money times 100.
     */
    static final String PAY = "{\"money\":\"6\",\"uid\":\"u1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"12\",\"serid\":\"s1\","
            + "\"serverName\":\"S One\",\"orderId\":\"o1\",\"orderName\":\"60 gems\",\"productId\":\"p1\"}";

    @Test
    public void start() throws Exception {
        CdnServer cdn = new CdnServer(Paths.get("stubs/cdn/h5"));
        try {
            // Set before launch so the update reads this server's url.
            Constant.CDN_URL = cdn.url();
            // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 is OpenGL ES
            // 2.0, the least the engine's check accepts.
            ActivityController<MainActivity> controller = launch(0x20000);
            MainActivity activity = controller.get();
            System.out.println("label: " + label(activity).getText());
            controller.start().resume().visible();
            waitUntil(() -> gameEntered(activity) || retryShown(activity));
            System.out.println("game entered: " + gameEntered(activity) + ", label: " + label(activity).getText());
            // ClipDrawable levels run from 0 to 10000; 10000 is the full bar reached after a
            // complete update.
            System.out.println("bar level: " + ((ClipDrawable) ReflectionHelpers.getField(activity, "clipDrawable")).getLevel());
            System.out.println("retry button shows: " + retryShown(activity));
            System.out.println("engine url: " + engine(activity).getUrl());
            if (gameEntered(activity)) {
                // hideLoadPage goes last because it removes the cover views that the count printed
                // below reports; loginSDK and hideLoadPage get an empty message.
                for (String call : new String[] {"loginSDK", "uploadRole", "pay", "hideLoadPage"}) {
                    engine(activity).callFromPage(call, call.equals("uploadRole") ? ROLE : call.equals("pay") ? PAY : "");
                }
                System.out.println("cover views left after hideLoadPage: " + engine(activity).getRootFrameLayout().getChildCount());
            }
            controller.pause().stop().destroy();
            cdn.log.forEach(line -> System.out.println("CDN: " + line));
            ShadowLog.getLogs().stream().filter(log -> log.tag.equals("EgretNativeAndroid") || log.tag.equals("SDKEntry"))
                    .forEach(log -> System.out.println(log.tag + ": " + log.msg));
        } finally {
            // Stopped in finally so the server's port and thread are released even when waitUntil
            // throws on a timeout.
            cdn.stop();
        }
    }

    /** Creates MainActivity on a device that reports the given OpenGL ES version. */
    static ActivityController<MainActivity> launch(int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        // Set on the application's ActivityManager before create, so the configuration is in place
        // when the activity checks the version.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** Runs the main looper until the condition holds; the app's downloads run on real threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds, after which the run fails with an AssertionError.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // idle runs the tasks posted to the main thread, such as progress from the download
            // threads; the sleep gives those threads time between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static EgretNativeAndroid engine(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "nativeAndroid");
    }

    static TextView label(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "label");
    }

    static boolean retryShown(MainActivity activity) {
        return ((Button) ReflectionHelpers.getField(activity, "updateBtn")).getVisibility() == View.VISIBLE;
    }

    /** The engine's root is the content view, with showLoading's cover image and text on it. */
    static boolean gameEntered(MainActivity activity) {
        // The count is exactly 2 only while both cover views are present; after hideLoadPage it is
        // 0, so this reports false again.
        return engine(activity).getRootFrameLayout().getChildCount() == 2;
    }
}
