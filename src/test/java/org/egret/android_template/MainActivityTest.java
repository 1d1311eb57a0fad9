/*
 * Robolectric tests of MainActivity's update screen, file update and game-page calls, each run
 * against a fresh local HTTP server over a temporary folder. Each test starts from an empty file
 * list and a cleared SDK singleton, publishes its files with put, launches, then checks the
 * server's request log, the files stored under Constant.PreloadPath, the label, retry button and
 * progress bar, and the log lines of the engine and SDK tags. Most tests wait until the game is
 * entered before ending, so no update thread is left reading CDN_URL after the next test changes
 * it.
 */
package org.egret.android_template;

import static org.egret.android_template.GameStart.engine;
import static org.egret.android_template.GameStart.gameEntered;
import static org.egret.android_template.GameStart.label;
import static org.egret.android_template.GameStart.launch;
import static org.egret.android_template.GameStart.retryShown;
import static org.egret.android_template.GameStart.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ClipDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import cdn.CdnServer;
import com.deepsea.sdk.SDKEntry;
import org.egret.android_template.utils.ResourceUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder cdnFolder = new TemporaryFolder();

    private CdnServer cdn;

    @Before
    public void startCdn() throws IOException {
        // Clearing the private static singleton gives each test its own SDKEntry, with a new guest
        // uid.
        ReflectionHelpers.setStaticField(SDKEntry.class, "instance", null);
        // "{}" lists no files, so an update fetches only the list itself.
        put("filelist.json", "{}");
        cdn = new CdnServer(cdnFolder.getRoot().toPath());
        // Set before any launch so the activity uses this test's port.
        Constant.CDN_URL = cdn.url();
    }

    @After
    public void stopCdn() {
        // Runs after every test, including failed ones, freeing the server's port.
        cdn.stop();
    }

    private void put(String key, String text) throws IOException {
        Path file = cdnFolder.getRoot().toPath().resolve(key);
        Files.createDirectories(file.getParent());
        // Files.write truncates by default, so putting a key again replaces its content, as the
        // later rounds of the update test rely on.
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Where the update puts a CDN key: the CDN's folder is named after its url, "host:port" as "host#0Aport". */
    private File local(String key) {
        return new File(Constant.PreloadPath + "http/127.0.0.1#0A" + cdn.url().substring("http://127.0.0.1:".length()) + key);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The update's threads read the static CDN_URL, so a test lets them finish before the next test's CDN starts. */
    private MainActivity enterGame() throws InterruptedException {
        // Each call creates a new activity; the previous one is never destroyed.
        MainActivity activity = launch(0x20000).start().resume().visible().get();
        waitUntil(() -> gameEntered(activity));
        return activity;
    }

    @Test
    public void opensOnUpdateScreen() throws Exception {
        MainActivity activity = launch(0x20000).get();
        assertEquals("正在检测更新...", label(activity).getText().toString());
        assertFalse(retryShown(activity));
        ImageView bar = activity.findViewById(ResourceUtil.getResourceId(activity, "imageViewBar"));
        assertTrue(bar.getDrawable() instanceof ClipDrawable);
        waitUntil(() -> gameEntered(activity));
    }

    @Test
    public void changeAppBrightnessMapsToWindowBrightness() throws Exception {
        MainActivity activity = launch(0x20000).get();
        int[] values = {-1, 0, 255};
        // -1 passes through unchanged, 255 gives 1, and 0 is expected to give 1/255 rather than 0.
        float[] expected = {-1f, 1 / 255f, 1f};
        for (int i = 0; i < values.length; i++) {
            activity.changeAppBrightness(activity, values[i]);
            assertEquals(expected[i], activity.getWindow().getAttributes().screenBrightness, 0.0001f);
        }
        // Waits although the check is done, so this test's update threads finish before the next
        // test starts its server.
        waitUntil(() -> gameEntered(activity));
    }

    @Test
    public void updateDownloadsNewAndChangedFilesThenEntersGame() throws Exception {
        // "../x" is listed but not published, and no request for it is expected; res/config.json
        // is published but is expected neither to be fetched nor stored.
        put("filelist.json", "{\"js/a.js\":\"1\",\"res/b.json\":\"1\",\"res/config.json\":\"1\",\"../x\":\"1\"}");
        put("js/a.js", "a1");
        put("res/b.json", "b1");
        put("res/config.json", "{}");
        MainActivity activity = enterGame();
        // Sorted because the downloads run on several threads and finish in any order.
        assertEquals(List.of("GET /filelist.json 200", "GET /js/a.js 200", "GET /res/b.json 200"),
                cdn.log.stream().sorted().collect(Collectors.toList()));
        assertEquals("a1", read(local("js/a.js")));
        assertFalse(local("res/config.json").exists());
        // The stored list must equal the server's, since the next launch compares versions against
        // it.
        assertEquals(read(cdnFolder.getRoot().toPath().resolve("filelist.json").toFile()), read(local("filelist.json")));
        assertEquals(10000, ((ClipDrawable) ReflectionHelpers.getField(activity, "clipDrawable")).getLevel());
        String url = engine(activity).getUrl();
        assertTrue(url, url.startsWith(cdn.url() + "android.html?v=") && url.endsWith(Constant.PARAMETER));
        FrameLayout root = engine(activity).getRootFrameLayout();
        assertEquals(activity.findViewById(android.R.id.content), root.getParent());
        assertTrue(((ImageView) root.getChildAt(0)).getDrawable() != null);

        cdn.log.clear();
        // Same list and versions as before, so only the list itself is expected to be fetched.
        enterGame();
        assertEquals(List.of("GET /filelist.json 200"), cdn.log);

        cdn.log.clear();
        // Only js/a.js changes version, from "1" to "2", so it alone is fetched again.
        put("filelist.json", "{\"js/a.js\":\"2\",\"res/b.json\":\"1\",\"res/config.json\":\"1\"}");
        put("js/a.js", "a2");
        enterGame();
        assertEquals(List.of("GET /filelist.json 200", "GET /js/a.js 200"), cdn.log);
        assertEquals("a2", read(local("js/a.js")));
    }

    @Test
    public void failedDownloadShowsRetryThatResumes() throws Exception {
        // c.js is listed but not published, so each request for it answers 404.
        put("filelist.json", "{\"a.js\":\"1\",\"b.js\":\"1\",\"c.js\":\"1\"}");
        put("a.js", "a");
        put("b.js", "b");
        MainActivity activity = launch(0x20000).get();
        waitUntil(() -> retryShown(activity));
        assertEquals("更新失败，请重试...", label(activity).getText().toString());
        // Three 404 lines for c.js: the failed file is requested three times before the retry
        // button appears.
        assertEquals(3, cdn.log.stream().filter("GET /c.js 404"::equals).count());

        put("c.js", "c");
        cdn.log.clear();
        // After c.js is published, a click on the retry button fetches all three files again, not
        // only c.js.
        ReflectionHelpers.<View>getField(activity, "updateBtn").performClick();
        waitUntil(() -> gameEntered(activity));
        assertEquals(List.of("GET /a.js 200", "GET /b.js 200", "GET /c.js 200"), cdn.log.stream().sorted().collect(Collectors.toList()));
        assertEquals("c", read(local("c.js")));

        // With the list itself missing, the update fails before any file and the retry button
        // shows; publishing the list and clicking retry then reaches the game.
        Files.delete(cdnFolder.getRoot().toPath().resolve("filelist.json"));
        MainActivity second = launch(0x20000).get();
        waitUntil(() -> retryShown(second));
        put("filelist.json", "{\"a.js\":\"1\",\"b.js\":\"1\",\"c.js\":\"1\"}");
        ReflectionHelpers.<View>getField(second, "updateBtn").performClick();
        waitUntil(() -> gameEntered(second));
    }

    @Test
    public void withoutOpenGlEs2TheToastShowsAndUpdateScreenStays() throws Exception {
        // 0x10000 is OpenGL ES 1.0, below the 2.0 the engine needs.
        MainActivity activity = launch(0x10000).get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        // The engine is never initialized, so it holds no url.
        assertNull(engine(activity).getUrl());
        assertTrue(activity.findViewById(ResourceUtil.getResourceId(activity, "updlable")) != null);
        // Lacking OpenGL ES 2.0 is not an update failure, so no retry button appears.
        assertFalse(retryShown(activity));
    }

    @Test
    public void loginSdkSendsUidAndTokenToThePage() throws Exception {
        MainActivity activity = enterGame();
        engine(activity).callFromPage("loginSDK", "");
        // Entry 0 is the engine's initialize line from entering the game, so the reply to loginSDK
        // is entry 1.
        String message = logs("EgretNativeAndroid").get(1);
        assertTrue(message, message.startsWith("to page loginSdkSuccess: "));
        JSONObject login = new JSONObject(message.substring(message.indexOf('{')));
        // The uid and token come from random UUIDs, so only that they are non-empty is checked.
        assertFalse(login.getString("uid").isEmpty() || login.getString("tokenid").isEmpty());
    }

    @Test
    public void hideLoadPageRemovesTheCover() throws Exception {
        MainActivity activity = enterGame();
        engine(activity).callFromPage("hideLoadPage", "");
        // Both the cover image and its text are removed.
        assertEquals(0, engine(activity).getRootFrameLayout().getChildCount());
    }

    @Test
    public void uploadRoleMapsTheTypeAndEveryField() throws Exception {
        MainActivity activity = enterGame();
        for (String type : new String[] {"createRole", "enterGame", "levelUp"}) {
            // The types are expected to map as createRole to 1, enterGame to 3 and levelUp to 2,
            // matching the order of the list below.
            engine(activity).callFromPage("uploadRole", GameStart.ROLE.replace("enterGame", type));
        }
        // With role_power renamed, no uploadUserInfo line is expected: the list below holds three
        // entries for four calls.
        engine(activity).callFromPage("uploadRole", GameStart.ROLE.replace("\"role_power\"", "\"power\""));
        // Fields appear in the bean's declared order; role_power lands in sword, has_gold in
        // hasGold, create_time in roleCreateTime, and ext stays empty.
        String fields = " roleid=r1 rolename=Hero level=12 server_id=s1 server_name=S One hasGold=50 vip=2"
                + " roleCreateTime=1700000000 sword=999 ext=";
        assertEquals(List.of("uploadUserInfo type=1" + fields, "uploadUserInfo type=3" + fields,
                "uploadUserInfo type=2" + fields), logs("SDKEntry"));
    }

    @Test
    public void payHandsTheOrderInCents() throws Exception {
        MainActivity activity = enterGame();
        engine(activity).callFromPage("pay", GameStart.PAY);
        // money "6" becomes pay_money=600, and orderName fills order_desc, order_name and
        // product_name alike.
        assertEquals(List.of("pay uid=u1 role_id=r1 role_name=Hero role_level=12 server_id=s1 server_name=S One game_no=o1"
                + " pay_money=600 order_desc=60 gems order_name=60 gems product_name=60 gems product_id=p1 ext="), logs("SDKEntry"));
    }

    @Test
    public void backKeyNoKeepsTheGameRunning() throws Exception {
        MainActivity activity = enterGame();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button is the "否" answer, which passes false to the exit callback.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the click's queued work so the dialog's dismissal takes effect before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
