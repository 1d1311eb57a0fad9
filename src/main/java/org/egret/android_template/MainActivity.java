/*
 * Hosts the game: at start it shows an update screen and initialises the login/payment SDK, and
 * once that succeeds it either syncs resource files from the CDN or launches the game directly.
 * The sync downloads a remote filelist.json and compares each entry's value with the last applied
 * list, or with the bundled one. It then fetches the changed files one at a time on background
 * threads, each completion starting the next, and retries failures until three have occurred in
 * total before showing a retry button. When the queue finishes, the new list becomes the baseline
 * and the native runtime loads the web entry page. That page calls back into Java through named
 * interfaces, while lifecycle callbacks are forwarded to the SDK and the runtime.
 */
package org.egret.android_template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.deepsea.bean.GameRoleBean;
import com.deepsea.bean.PayInfo;
import com.deepsea.login.LoginResult;
import com.deepsea.sdk.SDKEntry;
import com.deepsea.sdk.callback.ExitCallback;
import com.deepsea.sdk.callback.InitCallback;
import com.deepsea.sdk.callback.LoginCallback;
import com.deepsea.sdk.callback.PayCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.egret.android_template.utils.AppUtils;
import org.egret.android_template.utils.ResourceUtil;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state fields below are written from download worker threads and timer threads; every UI
 * change is posted through runOnUiThread.
 */
public class MainActivity extends Activity {

    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * Created first in onCreate, configured in gotoGame, and then supplies the root view that
     * replaces the update layout.
     */
    private EgretNativeAndroid nativeAndroid;

    /**
     * Assigned in initSDK during onCreate, so the lifecycle forwards from onStart onwards find it
     * set.
     */
    private SDKEntry sdk;

    private boolean sdkInitKey = false;

    /**
     * Counts download failures across every file and every retry; the count only ever grows, and
     * doTempFailed stops retrying once it reaches 3.
     */
    private int normalSerFailedTimes = 0;

    //文件是否下载失败
    private boolean downFailed = false;
    //下载失败类型
    private int failedType = 0;
    //存本次的版本文件里的文件列表
    Map<String, String> newVerMap = null;
    //存本次的需更新的文件列表
    private JSONObject updVer = null;
    //是否更新
    private boolean hasNewVersion = false;
    //下载队列,只负责配置文件和资源素材包
    List<String> downloadList = new ArrayList<>();
    //当前下载列表的序列号
    private int index = 0;
    //本次更新是否全部结束
    private boolean isOver = false;
    //资源下载的进度条
    private ClipDrawable clipDrawable = null;
    //资源下载的文字显示
    private TextView label = null;
    //更新按钮
    private Button updateBtn = null;

    /**
     * Order matters: the views are looked up before any background task can touch them, and
     * cachePath sets the storage paths before initSDK, whose success callback starts downloads
     * that build file paths from those fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        nativeAndroid = new EgretNativeAndroid(this);

        setContentView(ResourceUtil.getLayoutId(this, "barview"));
        // The bar image's drawable must be a ClipDrawable; its level, from 0 to 10000, sets how
        // much of the bar is shown.
        clipDrawable = (ClipDrawable) ((ImageView)findViewById(ResourceUtil.getResourceId(this, "imageViewBar"))).getDrawable();
        label = findViewById(ResourceUtil.getResourceId(this, "updlable"));
        updateText("正在检测更新...");
        updateBtn = findViewById(ResourceUtil.getResourceId(this,"upd_btn"));
        // doTempFailed makes this button visible once failures reach the limit; a click resumes
        // whichever download failed.
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClicked();
            }
        });

        cachePath();

        initSDK();
    }


    /**
     * 设置App亮度 (0~255),-1为系统默认
     *
     * @param activity   当前页面activity
     * @param brightness 亮度值
     */
    public void changeAppBrightness(Context activity, int brightness) {
        Window window = ((Activity) activity).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // -1 restores the system brightness; any other value is raised to at least 1 and scaled
        // into 0..1, e.g. 128 gives 128/255 ≈ 0.50, while 0 or -5 give 1/255.
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = (brightness <= 0 ? 1 : brightness) / 255f;
        }
        window.setAttributes(lp);
    }

    /**
     * 初始化SDK
     */
    private void initSDK() {
        sdkInitKey = true;

        sdk = SDKEntry.getSdkInstance();

        // Only a successful init continues to startGame; failure and error just show the message,
        // and the update screen stays in place.
        sdk.initSdk(this, new InitCallback() {
            @Override
            public void onInitSuccess(int i, String s) {
                startGame();

            }

            @Override
            public void onInitFailed(int i, String s) {
                Toast.makeText(MainActivity.this, s, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onInitError(String s) {
                Toast.makeText(MainActivity.this, s, Toast.LENGTH_LONG).show();
            }
        }, false);
        sdk.sdkOnStart(this);
    }

    /**
     * Runs when the game page calls loginSDK. A success with code 0 sends uid and token back to
     * the page as JSON under the keys uid and tokenid through loginSdkSuccess; any other code
     * sends nothing.
     */
    private void loginSDK() {
        sdk.login(this, new LoginCallback() {
            @Override
            public void onLoginSuccess(int code, LoginResult result) {

                if (code == 0) {
                    String uid = result.getUid();
                    String token = result.getToken();

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("uid", uid);
                        jsonObject.put("tokenid", token);
                        Log.i(TAG, "--- :" + uid);
                        nativeAndroid.callExternalInterface("loginSdkSuccess", jsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failures and errors only show a toast; nothing is reported to the game page.
            @Override
            public void onLoginFailed(int code, String s) {
                Toast.makeText(MainActivity.this, "LoginFailed:msg=" + s, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoginError(String s) {
                Toast.makeText(MainActivity.this, "LoginError:msg=" + s, Toast.LENGTH_LONG).show();
            }
        });
    }

    //隐藏下载页面
    private ImageView dl_bg_dqdt;
    /**
     * These overlay views are created by showLoading and removed by the hideLoadPage interface;
     * they stay null until showLoading first runs.
     */
    private TextView textView;

    /**
     * Registers the names the web page can call. gotoGame calls this before it posts the page
     * load, so the handlers exist before the page starts.
     */
    private void setExternalInterfaces() {
        // externalInterfaces
        nativeAndroid.setExternalInterface("loginSDK", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                loginSDK();
            }
        });
        nativeAndroid.setExternalInterface("hideLoadPage", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                nativeAndroid.getRootFrameLayout().removeView(dl_bg_dqdt);
                nativeAndroid.getRootFrameLayout().removeView(textView);
            }
        });
        nativeAndroid.setExternalInterface("uploadRole", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String typeStr;
                    // Maps updateType to the SDK type code: createRole gives "1", enterGame gives
                    // "3", and anything else gives "2". Any absent key makes get throw
                    // JSONException, which is caught and logged, so nothing is uploaded.
                    if (jsonObject.get("updateType").equals("createRole")) {
                        typeStr = "1";
                    } else if (jsonObject.get("updateType").equals("enterGame")) {
                        typeStr = "3";
                    } else {
                        typeStr = "2";
                    }

                    GameRoleBean gameRoleBean = new GameRoleBean();
                    gameRoleBean.setType(typeStr);
                    gameRoleBean.setRoleid(jsonObject.get("role_id").toString());
                    gameRoleBean.setRolename(jsonObject.get("role_name").toString());
                    gameRoleBean.setLevel(jsonObject.get("role_level").toString());
                    gameRoleBean.setServer_id(jsonObject.get("server_id").toString());
                    gameRoleBean.setServer_name(jsonObject.get("server_name").toString());
                    gameRoleBean.setHasGold(jsonObject.get("has_gold").toString());
                    gameRoleBean.setVip(jsonObject.get("vip_level").toString());
                    gameRoleBean.setRoleCreateTime(jsonObject.get("create_time").toString());
                    gameRoleBean.setSword(jsonObject.get("role_power").toString());
                    gameRoleBean.setExt("");
                    sdk.uploadUserInfo(MainActivity.this, gameRoleBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        nativeAndroid.setExternalInterface("pay", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                Log.i(TAG, "pay :" + s);
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // money is parsed as a whole number and converted to cents, e.g. "6" becomes
                    // 600 and is sent as the string "600".
                    int priceCentInt = Integer.parseInt(jsonObject.get("money").toString()) * 100;

                    PayInfo payInfo = new PayInfo();
                    payInfo.setUid(jsonObject.get("uid").toString());
                    payInfo.setRole_id(jsonObject.get("roleId").toString());
                    payInfo.setRole_name(jsonObject.get("roleName").toString());
                    payInfo.setRole_level(jsonObject.get("roleLevel").toString());
                    payInfo.setServer_id(jsonObject.get("serid").toString());
                    payInfo.setServer_name(jsonObject.get("serverName").toString());
                    payInfo.setGame_no(jsonObject.get("orderId").toString());
                    payInfo.setPay_money(String.valueOf(priceCentInt));
                    // orderName fills the order description, the order name and the product name
                    // alike.
                    payInfo.setOrder_desc(jsonObject.get("orderName").toString());
                    payInfo.setOrder_name(jsonObject.get("orderName").toString());
                    payInfo.setProduct_name(jsonObject.get("orderName").toString());
                    payInfo.setProduct_id(jsonObject.get("productId").toString());
                    payInfo.setExt("");

                    // The pay outcome is not passed back to the game page; all three callbacks are
                    // empty.
                    sdk.pay(payInfo, new PayCallback() {
                        @Override
                        public void onPaySuccess(int i, String s) {
                        }

                        @Override
                        public void onPayFailed(int i, String s) {
                        }

                        @Override
                        public void onPayError(String s) {
                        }
                    }, MainActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * Each callback from here through onBackPressed hands the event to the SDK; sdk is set in
     * onCreate, so it is non-null by then.
     */
    @Override
    protected void onStart() {
        sdk.sdkOnStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        sdk.sdkOnStop(this);
        super.onStop();
    }

    /**
     * The runtime is resumed here and paused in onPause next to the SDK, so it follows the
     * activity's foreground state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        sdk.sdkOnResume(this);

        nativeAndroid.resume();
    }

    @Override
    protected void onDestroy() {
        sdk.sdkOnDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        sdk.sdkOnPause(this);

        nativeAndroid.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdk.sdkOnRestart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdk.sdkOnNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.handleResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdk.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdk.onRequestPermissionsResult(MainActivity.this, requestCode, permissions, grantResults);
    }

    /**
     * Back does not close the activity directly. The SDK decides, and only when its callback
     * reports true is the activity finished and the process ended with System.exit(0).
     */
    @Override
    public void onBackPressed() {
        sdk.exitGame(this, new ExitCallback() {
            @Override
            public void onExit(boolean b) {
                if (b) {
                    MainActivity.this.finish();
                    System.exit(0);
                }
            }
        });
    }


    //设置资源包和备份文件的缓存路径
    private void cachePath() {
        // Must run before any download: downloadGameRes and the filelist comparison build every
        // local path from these two fields, replacing the /sdcard defaults held in Constant.
        String cachePath = getCachePath(this);
        Constant.PreloadPath = cachePath + "/upd/";
        Constant.BackUpPath = cachePath + "/backup/";
    }

    public String getCachePath(Context context) {
        // Uses the internal cache only when external storage is both not mounted and removable; in
        // every other case it uses the app's external cache directory.
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable() ? context.getCacheDir().getAbsolutePath() : context.getExternalCacheDir().getAbsolutePath();
    }

    /**
     * 更新前的准备工作，并进入游戏
     */
    private void startGame() {
        // When needPrevLoad is true the update check runs first; when false the game launches
        // straight away.
        if (Constant.needPrevLoad) {
            preloadGame();
        } else {
            gotoGame();
        }
    }

    /**
     * 检查更新文件
     */
    private void preloadGame() {
        /**
         * 下载filelist.json版本列表到备份目录
         */
        requestFile(Constant.NAME_FILELIST, Constant.FILELIST, 0);
    }

    /**
     * 初始化Native，加载入口地址，界面加载打开。
     * 准备工作完成后，进入游戏
     */
    private void gotoGame() {
        // Fills the bar completely: 100 becomes level 10000, the ClipDrawable maximum.
        if (clipDrawable!=null)
            updateProgress(100);

        // Without OpenGL ES 2.0 the game never starts, and the update layout remains visible.
        // gotoGame runs on a download or timer thread, so the toast goes through the UI thread.
        if (!nativeAndroid.checkGlEsVersion()) {
            runUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }

        // These settings must be in place before initialize, which runs on the UI thread below;
        // preloadPath is the same directory the resource downloads were written to.
        nativeAndroid.config.showFPS = false;
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.preloadPath = Constant.PreloadPath;

        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = true;

        setExternalInterfaces();
        // initialize is posted to the UI thread because gotoGame may run on a download or timer
        // thread. If it returns false, the update layout stays as the content view.
        runUiThread(new Runnable() {
            @Override
            public void run() {
                // The page URL is CDN_URL + INDEX_PAGE + "?v=" + a random number, followed by
                // PARAMETER, whose leading & appends more query fields. The random value gives
                // each launch a distinct URL, so a cached copy of the page is not reused.
                if (!nativeAndroid.initialize(Constant.CDN_URL + Constant.INDEX_PAGE + "?v=" + Math.random() + Constant.PARAMETER)) {
                    return;
                }
                setContentView(nativeAndroid.getRootFrameLayout());
            }
        });

        // Adds the overlay views to the runtime's root layout after initialize has been posted;
        // they stay until the page calls hideLoadPage.
        showLoading();
    }

//===================================文件下载和资源下载===========================================================


    /**
     * 请求 filelist  resource列表 /或者游戏的资源文件
     *
     * @param fileName
     * @param type     ：  filelist   resource文件
     * @param index    : 下载队列的序列号
     */
    public void requestFile(String fileName, int type, int index) {

        // The single entry point for every download, first attempts and retries alike. type picks
        // the local path and the completion handler, and index is the file's position in
        // downloadList (0 for the filelist).
        downloadGameRes(fileName, index, type);
    }

    private void downloadGameRes(String fileName, int index, int type) {

        // The random query value makes each request URL distinct, so a cached response is not
        // served.
        String loadUrl = Constant.CDN_URL + fileName + "?v=" + Math.random();
        String localUrl = null;
        // FILELIST always goes to BackUpPath/filelist.json, so the applied copy is untouched until
        // onPatchFinished. RES mirrors the CDN layout, e.g. "res/a.png" lands at PreloadPath +
        // getFileDirByUrl(CDN_URL) + "res/a.png".
        switch (type) {
            //下载版本文件
            case Constant.FILELIST:
                localUrl = Constant.BackUpPath + Constant.NAME_FILELIST;
                break;
            //游戏素材
            case Constant.RES:
                localUrl = Constant.PreloadPath + getFileDirByUrl(Constant.CDN_URL) + fileName;
                break;
            default:
                break;
        }


        File localFile = new File(localUrl);
        // Each request gets its own new thread. The completion and failure handlers run on that
        // thread and may start the next request's thread themselves.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                InputStream mInputStream = null;
                HttpURLConnection conn = null;
                FileOutputStream mFileOutputStream = null;
                try {
                    conn = (HttpURLConnection) new URL(loadUrl).openConnection();
                    // Only the connect wait is bounded, at 10 seconds.
                    conn.setConnectTimeout(10 * 1000);
                    int responseCode = conn.getResponseCode();
                    Log.i(TAG, loadUrl + ":" + responseCode);
                    // Any status other than 200 counts as a failure and skips the completion
                    // handler; the finally block still closes the connection.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        mInputStream = conn.getInputStream();
                        // The target path is prepared through AppUtils before the stream opens it;
                        // FileOutputStream without append replaces any earlier content.
                        AppUtils.createFile(localFile.getPath());
                        mFileOutputStream = new FileOutputStream(localFile);
                        byte[] buf = new byte[1024 * 4];
                        int len = -1;
                        while ((len = mInputStream.read(buf)) != -1) { // 保存文件
                            mFileOutputStream.write(buf, 0, len);
                        }

                    } else {
                        doTempFailed(type, index, fileName);
                        return;
                    }

                    // Reached only after the whole body is written: FILELIST parses the list, and
                    // any other type advances the resource queue.
                    switch (type) {
                        //下载文件版本文件
                        case Constant.FILELIST:
                            onFileVersionDownloaded(localFile);
                            break;
                        //游戏素材下载结束
                        default:
                            onSingleFileDownloaded(index);
                            break;
                    }

                } catch (Exception e) {
                    // Exceptions from connecting, reading, writing or the completion handler all
                    // go to the same retry path.
                    doTempFailed(type, index, fileName);
                    e.printStackTrace();
                } finally {
                    // The streams and the connection are closed on whichever path was taken.
                    try {
                        if (mFileOutputStream != null) {
                            mFileOutputStream.close();
                        }
                        if (mInputStream != null) {
                            mInputStream.close();
                        }
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        new Thread(run).start();
    }

    private static String getFileDirByUrl(String url) {
        String dir = url.substring(0, url.lastIndexOf('/') + 1);
        dir = dir.replaceFirst("://", "/");
        dir = dir.replace(":", "#0A");
        return dir;
    }

    /**
     * Resolves the preload base and base + fileName to canonical paths and accepts the name only
     * if the result lies strictly inside the base. E.g. "res/a.png" passes but "../../x" returns
     * false, and an IOException also returns false.
     */
    private static boolean isInPreloadDir(String fileName) {
        try {
            File base = new File(Constant.PreloadPath + getFileDirByUrl(Constant.CDN_URL)).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Failures add up over the whole session, never reset by a success. The first two re-request
     * the same file at once; the third and any later one show the retry button and record the
     * failure for onDownloadClicked.
     */
    public void doTempFailed(int type, int i, String filePath) {
        normalSerFailedTimes++;
        if (normalSerFailedTimes >= 3) {
            updateBtnState(View.VISIBLE);
            onDownloadFailed(type);
        } else {
            requestFile(filePath, type, i);
        }
    }

    /**
     * 下载cdn的文件版本列表 filelist.json 结束
     *
     * @param file
     */
    private void onFileVersionDownloaded(File file) {
        // A null file is treated as a filelist failure; unlike doTempFailed, this path does not
        // show the retry button.
        if (file == null) {
            onDownloadFailed(Constant.FILELIST);
            return;
        }

        // Copies every key/value pair of the downloaded list into newVerMap; an entry whose
        // getString throws is logged and left out.
        JSONObject newVer = AppUtils.getJsonByStr(AppUtils.readFile(file));
        newVerMap = new HashMap<String, String>();
        Iterator<String> it = newVer.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                String value = newVer.getString(key);
                //遍历 新版本 filelist
                newVerMap.put(key, value);
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        // The baseline is the bundled asset game/filelist.json unless a list saved in the preload
        // directory by an earlier completed update exists, in which case that one is used.
        JSONObject localVer = AppUtils.getJsonByStr(AppUtils.readString(this, "game/" + Constant.NAME_FILELIST));
        //读取本地已更新的 filelist
        if (AppUtils.isFileExistCfg(this, Constant.PreloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_FILELIST, 2)) {
            updVer = AppUtils.getJsonByStr(AppUtils.readString(this, Constant.PreloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_FILELIST));
        }
        if (updVer == null) {
            updVer = localVer;
        }
        //老版本filelist
        Map<String, String> oldVerMap = new HashMap<String, String>();
        Iterator<String> it1 = updVer.keys();
        while (it1.hasNext()) {
            String key = it1.next();
            try {
                String value = updVer.getString(key);
                //遍历旧版本 filelist
                oldVerMap.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //对比版本对应的 value 是否一致
        Iterator<Map.Entry<String, String>> entries = newVerMap.entrySet().iterator();
        // A key is queued when its new value differs from the baseline, including keys absent from
        // the baseline (ov is null), unless the key contains "/config.json" anywhere or resolves
        // outside the preload directory. The queue follows HashMap iteration order, not the list's
        // order.
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            String k = entry.getKey();
            String nv = entry.getValue();
            String ov = oldVerMap.get(k);
            //当find到一个有版本更新的时候 做个标识
            if (!nv.equals(ov)) {
                //k里面没有/config.json 文件
                if ((k.lastIndexOf("/config.json") == -1) && isInPreloadDir(k)) {
                    hasNewVersion = true;
                    //添加需要下载的文件：资源素材下载列表
                    downloadList.add(k);
                }
            }
        }

        // An empty queue means nothing changed, so the game launches at once and the saved
        // baseline is not replaced.
        if (downloadList.size() > 0) {
            updateText("正在更新...");
            requestFile(downloadList.get(0), Constant.RES, 0);
        } else {
            gotoGame();
        }
    }

    /**
     * 单个资源文件下载结束
     */
    private void onSingleFileDownloaded(int i) {
        // 显示更新进度
        updateProgress(getCurPercent(i));
        // index records the last finished position; onDownloadClicked resumes relative to it.
        index = i;
        onUpdateActionEnd();
    }

    /**
     * 下载新的文件素材
     */
    private void onUpdateActionEnd() {
        // Downloads run strictly one after another: the next starts only when the previous one
        // finishes, e.g. with 3 files, finishing index 2 ends the queue.
        if (index + 1 >= downloadList.size()) {
            isOver = true;
            checkFile();
            return;
        }
        int i = index + 1;
        requestFile(downloadList.get(i), Constant.RES, i);
    }

    private void checkFile() {
        if (isOver) {
            // After 500 ms the timer thread runs onPatchFinished and then cancels the timer, which
            // ends the timer's thread.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onPatchFinished();
                    timer.cancel();
                }
            }, 500);
        }
    }

    /**
     * 下载结束后进入游戏
     */
    private void onPatchFinished() {
        if (hasNewVersion) { //当有版本修改时,在下载完资源后然后覆盖原版本文件
            // Copying only after every file has arrived means an interrupted update keeps the old
            // baseline, so the next launch queues the same changed files again.
            AppUtils.copyFile(Constant.BackUpPath + Constant.NAME_FILELIST, Constant.PreloadPath + getFileDirByUrl(Constant.CDN_URL) + Constant.NAME_FILELIST);
        }
        gotoGame();
    }

    /**
     * 点击重下
     */
    public void onDownloadClicked() {
        // Hides the button while the resumed download runs; doTempFailed shows it again if
        // failures continue.
        updateBtnState(View.INVISIBLE);

        if (downFailed) {
            //文件恢复下载,设置为false 为了下次能在下载失败
            downFailed = false;
            updateText("正在更新...");
            if (failedType == Constant.FILELIST) {
                requestFile(Constant.NAME_FILELIST, Constant.FILELIST, 0);
            } else {
                //从当前序列号往前两个文件重新下载
                int tmpId = index - 2;
                // index is the last finished file, so the retry starts two before it, e.g. index 5
                // resumes at 3, and index 1 or 0 resumes at 0.
                tmpId = tmpId >= 0 ? tmpId : 0;
                requestFile(downloadList.get(tmpId), Constant.RES, tmpId);
            }
            return;
        }
        //正常下载
        if (downloadList != null) {
            // Reached only when no failure is pending; it restarts the queue from its first file.
            requestFile(downloadList.get(0), Constant.RES, 0);
        }
    }


    /**
     * 更新进度条 ui
     */
    private void updateProgress(final int num) {

        runUiThread(new Runnable() {
            @Override
            public void run() {
                // The percentage is multiplied by 100 to get the ClipDrawable level, e.g. 50 gives
                // 5000 out of 10000.
                clipDrawable.setLevel(num * 100);
            }
        });
    }

    /**
     * A thin wrapper over runOnUiThread, used by the helpers that change views from download and
     * timer threads.
     */
    private  void runUiThread(Runnable runnable){
        runOnUiThread(runnable);
    }


    /**
     * 显示下载动画界面
     */
    public void showLoading() {

        // Posted to the UI thread because gotoGame may run on a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each overlay view is created and added only once, even if this runs again.
                if (dl_bg_dqdt == null) {
                    dl_bg_dqdt = new ImageView(MainActivity.this);
                    nativeAndroid.getRootFrameLayout().addView(dl_bg_dqdt);
                }
                if (textView == null) {
                    textView = new TextView(MainActivity.this);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextSize(20);
                    textView.setTextColor(Color.rgb(47, 79, 79));
                    nativeAndroid.getRootFrameLayout().addView(textView);
                }
                // If the asset is absent or unreadable, the error is only logged and the image
                // view stays without a bitmap.
                try {
                    InputStream in = getAssets().open("special/dl_bg_dqdt.jpg");
                    Bitmap bmp = BitmapFactory.decodeStream(in);
                    in.close();
                    dl_bg_dqdt.setImageBitmap(bmp);
                    dl_bg_dqdt.setScaleType(ImageView.ScaleType.FIT_XY);
                } catch (Exception e) {
                    Log.i(TAG, e.toString());
                }
            }
        });
    }


    /**
     * 更新文本
     */
    private void updateText(final String text) {
        // label is assigned in onCreate before initSDK, so it is set by the time any worker calls
        // this.
        runUiThread(new Runnable() {
            @Override
            public void run() {
                label.setText(text);
            }
        });
    }

    /**
     * 更新按钮状态
     */
    private void updateBtnState(final int state) {
        runUiThread(new Runnable() {
            @Override
            public void run() {
                updateBtn.setVisibility(state);
            }
        });
    }


    /**
     * 获取当前更新进度百分比
     */
    private int getCurPercent(int i) {
        // Gives the completed count as a whole percentage of the queue using integer division,
        // e.g. with 3 files, finishing index 0 gives 1*100/3 = 33 and index 2 gives 100; a null or
        // empty list gives 0.
        if (downloadList != null && downloadList.size() > 0) {
            return (i + 1) * 100 / downloadList.size();
        }
        return 0;
    }

    /**
     * 下载失败时，记录失败类型并提示重试。
     */
    private void onDownloadFailed(int type) {
        // downFailed and failedType tell onDownloadClicked whether to fetch the filelist again or
        // resume the resource queue.
        downFailed = true;
        failedType = type;
        updateText("更新失败，请重试...");
    }


}
