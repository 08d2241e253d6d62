/*
 * Downloads an APK from a URL on a background thread into external storage, then opens the system
 * installer for it. downLoadHandle raises the static sBeginDownload flag and starts a worker
 * thread. The worker calls download to stream the HTTP body into the file. It then posts the
 * outcome through the given Handler. The posted runnable clears the flag and either starts the
 * install activity or shows a toast through Utils.showPop, so the flag stays true until that
 * Handler's thread has run one of the two.
 */
package com.velvoto.game.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包并安装
 */
public class ApkDownHandle {
    /**
     * Set true by downLoadHandle and cleared only inside the runnables posted to mHandler, so a
     * reader sees true for the whole transfer plus the wait for the Handler.
     */
    public static boolean sBeginDownload = false;

    private Context mContext;
    private Handler mHandler;

    public ApkDownHandle(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void downLoadHandle(final String url) {
        sBeginDownload = true;
        // The name comes only from the package name, so every download writes the same file and
        // replaces the previous one.
        final File file = new File(Environment.getExternalStorageDirectory(), mContext.getPackageName() + ".apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, file);
                    // Posting moves the flag change and startActivity onto the Handler's thread
                    // instead of the worker.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sBeginDownload = false;
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            sBeginDownload = false;
                            Utils.showPop(mContext, "新版本下载失败");
                        }
                    });
                }
            }
        }).start();
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 becomes an IOException before the file is opened, so a
            // failed request never creates or truncates the APK and the caller takes the toast
            // path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
