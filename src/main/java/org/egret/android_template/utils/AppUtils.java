/*
 * Reads text as UTF-8 from an absolute file path or from the app's assets, parses it to a
 * JSONObject, checks whether a file exists, and copies files after creating any missing folders.
 * Read and parse failures print a stack trace and return null rather than throw, so callers must
 * check for null; copyFile gives no sign of failure at all. Every read and copy goes through
 * readStream and copy, which drain a stream in 4 KB chunks.
 */
package org.egret.android_template.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件读写工具
 */
public class AppUtils {

    /**
     * 创建文件及缺少的目录
     */
    public static void createFile(String path) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null) {
            // The result of mkdirs is ignored; if the folder still does not exist, createNewFile
            // below throws IOException.
            dir.mkdirs();
        }
        // Returns false without error when the file already exists, leaving its content in place.
        file.createNewFile();
    }

    /**
     * 读取文件文本 (UTF-8)，读取失败返回 null
     */
    public static String readFile(File file) {
        try {
            // A missing file raises FileNotFoundException, an IOException, so it also yields null.
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 文本转 JSONObject，文本为空或不是 JSON 时返回 null
     */
    public static JSONObject getJsonByStr(String str) {
        if (str == null) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取 assets 里的文件 (如 "game/filelist.json")，或存储上的文件 (绝对路径)
     */
    public static String readString(Context context, String path) {
        // The leading slash is the only test: "game/filelist.json" is opened from assets,
        // "/data/x" from storage; a null path throws NullPointerException.
        if (path.startsWith("/")) {
            return readFile(new File(path));
        }
        try {
            return readStream(context.getAssets().open(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 存储上的文件是否存在；type 2 为存储上的路径，应用只用这一种
     */
    public static boolean isFileExistCfg(Context context, String path, int type) {
        // context and type are not used; isFile is false for a folder as well as a missing path.
        return new File(path).isFile();
    }

    /**
     * 复制文件，创建目标目录
     */
    public static void copyFile(String from, String to) {
        try {
            createFile(to);
            // FileOutputStream truncates an existing target, so the copy fully replaces it.
            try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
                copy(in, out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            copy(input, out);
        }
        // Decoding happens once all bytes are collected, so a multi-byte character split across
        // two reads stays whole.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024 * 4];
        int len;
        // A read can return fewer bytes than the buffer holds; a 10,000-byte file arrives as 4096,
        // 4096 and 1808, and only len bytes are written each time.
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
    }
}
