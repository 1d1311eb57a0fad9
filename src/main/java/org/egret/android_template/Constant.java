/*
 * Shared mutable settings: the CDN base and entry page, extra query fields appended to the page
 * URL, the local update and backup directories (replaced at startup with app cache paths), and the
 * two download type codes.
 */
package org.egret.android_template;

public class Constant {

    public static String CDN_URL = "https://cdn.game.example/shhfysb/h5/";

    public static boolean needPrevLoad = true;

    public static String INDEX_PAGE = "android.html";

    public static String PARAMETER = "&androidCode=9&id=YOUR_GAME_ID&accURL=https://acct.game.example";

    /**
     * 资源包路径 - 白鹭
     */
    public static String PreloadPath = "/sdcard/game/upd/";

    /**
     * 备份 filelist.json路径 - 白鹭
     */
    public static String BackUpPath = "/sdcard/game/backup/";

    public static String NAME_FILELIST = "filelist.json";

    public static final int FILELIST = 10;

    public static final int RES = 30;

}
