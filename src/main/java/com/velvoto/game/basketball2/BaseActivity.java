/*
 * Base activity for a Cocos2d-x game, offering static helpers that reach the live instance through
 * mThis. onCreate stores the instance, creates the TalkingData collector and builds mHandler.
 * Helpers then either post a Runnable to the UI thread (web overlay, browser, restart) or send
 * mHandler a message (progress dialog, APK download). Every static helper except the getCfg*
 * wrappers dereferences mThis or mHandler, so it only works after onCreate has run. The config
 * getters return defaults when there is no instance, and subclasses can override the instance
 * getters to change them.
 */
package com.velvoto.game.basketball2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.velvoto.game.IDataAnalysis;
import com.velvoto.game.IServerCfg;
import com.velvoto.game.basketball2.dataAny.TalkingData;
import com.velvoto.game.utils.ApkDownHandle;
import com.velvoto.game.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses change per-build values by overriding instance getters such as getChannel; the static
 * getCfg* wrappers call them through mThis, so the running subclass's override wins.
 */
public abstract class BaseActivity extends Cocos2dxActivity implements IServerCfg {
    private static final String TAG = "Cocos2dxActivity";
    /**
     * Assigned in onCreate; setTDAccountInfo forwards account ids to it.
     */
    protected IDataAnalysis dataAnalysis;

    /**
     * Message codes for mHandler: PROGRESS shows mProgressDialog, WEBVIEW hides it when a page
     * finishes loading, and APK_DOWNLOAD carries the download URL in msg.obj.
     */
    public final static int PROGRESS = 0;
    public final static int WEBVIEW = 1;
    public final static int APK_DOWNLOAD = 2;

    /**
     * Holds the most recently created instance; the static helpers act on whichever activity last
     * ran onCreate.
     */
    static BaseActivity mThis;
    /**
     * Replaced by a new dialog on every showWebView call, so PROGRESS and WEBVIEW messages always
     * act on the latest one.
     */
    static ProgressDialog mProgressDialog;

    /**
     * Built in onCreate with the no-argument Handler constructor, so it binds to the main thread's
     * Looper and its messages may touch dialogs and views.
     */
    static Handler mHandler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mThis = this;
        dataAnalysis = new TalkingData();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // While the handling thread's interrupt flag is set, messages are dropped rather
                // than acted on.
                if (!Thread.currentThread().isInterrupted()) {

                    switch (msg.what) {
                        case PROGRESS:
                            mProgressDialog.show();
                            break;
                        case WEBVIEW:
                            mProgressDialog.hide();
                            break;
                        case APK_DOWNLOAD:
                            // msg.obj must be non-null; apkDownload always puts the URL string
                            // there.
                            String url = msg.obj.toString();
                            // A new ApkDownHandle is made for each request and given this activity
                            // and the shared handler.
                            ApkDownHandle apk=new ApkDownHandle(mThis, mHandler);
                            apk.downLoadHandle(url);
                            break;
                    }
                }
                super.handleMessage(msg);
            }
        };
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);

        // The arguments are red, green, blue, alpha, depth and stencil sizes: an RGB565 surface
        // with no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }


    /**
     * The only web overlay; non-null means it is currently attached to the window manager, which
     * lets showWebView and removeWebView know whether to remove it.
     */
    static LinearLayout m_webLayout = null;

    /**
     * @param pUrl
     * @param pX      绘制的x
     * @param pY      绘制的y
     * @param pWidth
     * @param pHeight
     */
    public static void showWebView(final String pUrl, final int pX, final int pY, final int pWidth, final int pHeight) {

        // All view work is posted to the UI thread, so the method returns at once and the overlay
        // appears later.
        mThis.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "viewWidth:" + pWidth + ",viewHeight:" + pHeight);

                // Detaching the old overlay first keeps at most one attached; otherwise the old
                // layout would stay on screen with no reference left to remove it.
                if (m_webLayout != null) {
                    mThis.getWindowManager().removeView(m_webLayout);
                }
                m_webLayout = new LinearLayout(mThis);
                final WebView mWebView = new WebView(mThis);

                mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                mWebView.getSettings().setAppCacheEnabled(false);

                /// 设置Web视图
                mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                mWebView.getSettings().setJavaScriptEnabled(true);

                mWebView.loadUrl(pUrl);
                mWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
                mWebView.setFocusable(true);
                mWebView.requestFocus();

                // The same width and height size both the WebView inside the layout and the window
                // holding it, so the page fills the whole overlay window.
                LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(pWidth, pHeight);
                mWebView.bringToFront();

                m_webLayout.addView(mWebView, mLayoutParams);

                WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams(pWidth, pHeight);
                mWindowParams.width = pWidth;
                mWindowParams.height = pHeight;

                // An application-type window shares this activity's token, so it is tied to this
                // activity's lifetime.
                mWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                // Not focusable means key events still reach this activity's onKeyDown (back,
                // volume); not touch modal lets touches outside the rectangle reach the game view
                // underneath.
                mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | /*不获取焦点*/
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | /*允许焦点外事件*/
                        WindowManager.LayoutParams.FLAG_FULLSCREEN;/*窗口全屏*/
                mWindowParams.format = PixelFormat.TRANSPARENT;
                mWindowParams.x = pX;
                mWindowParams.y = pY;

                mThis.getWindowManager().addView(m_webLayout, mWindowParams);

                // Every link is loaded in this same WebView, and returning true stops the system
                // from handing it to another app.
                mWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
                mWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        // Only a full load (100) sends WEBVIEW, which hides the spinner; partial
                        // progress values leave it showing.
                        if (100 == newProgress) {
                            mHandler.sendEmptyMessage(WEBVIEW);
                        }
                        super.onProgressChanged(view, newProgress);
                    }
                });
                // The dialog is assigned before PROGRESS is queued, and the progress callbacks
                // also run on the main thread after this Runnable ends, so show is handled before
                // any hide.
                mProgressDialog = new ProgressDialog(mThis);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage("loading...");
                mHandler.sendEmptyMessage(PROGRESS);
            }
        });
    }

    public static void removeWebView() {

        mThis.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The null check makes repeated calls harmless, and clearing the field lets the
                // next showWebView skip its removal step.
                if (m_webLayout != null) {
                    mThis.getWindowManager().removeView(m_webLayout);
                    m_webLayout = null;
                }
            }
        });
    }

    /**
     * 震动
     *
     * @param pTime
     */
    public static void vibrate(int pTime) {
        // pTime is in milliseconds; the int is widened to the long that Vibrator.vibrate takes.
        Vibrator vibrator = (Vibrator) mThis.getSystemService(Context.VIBRATOR_SERVICE);

        vibrator.vibrate(pTime);
    }

    /**
     * 打开网页
     *
     * @param pUrl
     */
    public static void openUrl(final String pUrl) {
        mThis.runOnUiThread(new Runnable() {
            public void run() {
                Intent it = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(pUrl));
                // The stock browser activity is preferred; if it does not resolve on this device,
                // clearing the component lets the system pick any app that handles ACTION_VIEW for
                // the URL.
                it.setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity");
                if (mThis.getPackageManager().resolveActivity(it, 0) == null) {
                    it.setComponent(null);
                }
                mThis.startActivity(it);
            }
        });
    }

    /**
     * 安装新版本
     *
     * @param url
     */
    public static void apkDownload(String url) {
        // Whichever thread calls this, the message moves the download start onto mHandler's main
        // thread.
        Log.d("", "apkDownload url:" + url);
        Message msg = new Message();
        msg.what = APK_DOWNLOAD;
        msg.obj = url;
        mHandler.sendMessage(msg);
    }

    /**
     * @param pIstips 是否需要弹出提示文字
     * @return 0:无网络连接，1:WiFi网络，2:3G/2G网络
     */
    public static String checkNetwork(int pIstips) {
        // Returns "1" for Wi-Fi, "2" for mobile and "0" for neither; Wi-Fi is checked first, so a
        // device with both connected reports "1". Only pIstips == 1 shows a pop-up; any other
        // value stays silent.
        Log.d(TAG, "checkNetwork,checkNetwork,checkNetwork");
        String res;
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) mThis.getSystemService(Context.CONNECTIVITY_SERVICE);

            // If getNetworkInfo returns null here, the resulting exception is caught below and the
            // result becomes "2".
            NetworkInfo.State g = mConnectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).getState();
            if (g == NetworkInfo.State.CONNECTED) {
                if (pIstips == 1) {
                    mThis.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Utils.showPop(mThis, "正在使用WIFI网络");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }

                res = "1";
            } else {
                NetworkInfo mobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                // A missing mobile network info is treated as DISCONNECTED, so a device without
                // mobile data reports "0" instead of throwing.
                g = mobile != null ? mobile.getState() : NetworkInfo.State.DISCONNECTED;
                if (g == NetworkInfo.State.CONNECTED) {
                    if (pIstips == 1) {
                        mThis.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Utils.showPop(mThis, "正在使用2G/3G/4G网络");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    res = "2";
                } else {
                    if (pIstips == 1) {
                        mThis.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Utils.showPop(mThis, "未检测到网络连接");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    res = "0";
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            e.printStackTrace();
            // Any failure while querying, such as a null Wi-Fi info, falls back to "2".
            res = "2"; //无法判断网络类型时默认返回2G/3G/4G网络
        }

        return res;
    }

    /**
     * 重新登录
     */
    public static void reLogin() {
        mThis.runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent();
                // getClass gives the concrete subclass, so a subclass restarts itself and not the
                // abstract base.
                intent.setClass(mThis, mThis.getClass());
                mThis.startActivity(intent);
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("", "keyCode:" + keyCode);
        // While a download is in progress, every key, including back and volume, sends the user to
        // the home screen and is consumed here.
        if (ApkDownHandle.sBeginDownload) {
            // 下载中按键时回到桌面
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume is stepped by one unit on the music stream with the system volume UI
                // shown; after the break the event still goes to super.onKeyDown.
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            currentVolume + 1, AudioManager.FLAG_SHOW_UI);
                }
                else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            currentVolume - 1, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case KeyEvent.KEYCODE_BACK:

                // Back opens a confirmation: confirming kills the whole process and cancelling
                // does nothing. Returning true keeps super from finishing the activity.
                new AlertDialog.Builder(this)
                        .setTitle("确认退出吗？")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton("确认",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
                return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    //================================================== 底层数据ios和android提供 start=======================================================
    public static String getCfgPluginName(int i) {
        // Each static getCfg* wrapper returns the same literal as its instance getter's default
        // when no activity exists, so callers get the same value before and after onCreate unless
        // a subclass overrides it.
        return mThis != null ? mThis.getPluginName(i) : "UserVelvoto";
    }

    public String getPluginName(int i) {
        return "UserVelvoto";
    }

    public static String getCfgChannel() {
        return mThis != null ? mThis.getChannel() : "201";
    }

    public String getChannel() {
        return "201";
    }

    public static String getCfgLoginServerIp() {
        return mThis != null ? mThis.getLoginServerIp() : "203.0.113.10";
    }

    public String getLoginServerIp() {
        return "203.0.113.10";
    }

    public static String getCfgLoginServerPort() {
        // The int port is converted to a String, so every getCfg* value has the same type; for
        // example 8080 becomes "8080".
        return mThis != null ? String.valueOf(mThis.getLoginServerPort()) : "8080";
    }

    public int getLoginServerPort() {
        return 8080;
    }


    public static String getCfgDeviceId() {
        // With no activity an empty string is returned, whereas a missing TelephonyManager gives
        // "android".
        return mThis != null ? mThis.getDeviceId_2() : "";
    }

    public String getDeviceId_2() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null ? tm.getDeviceId() : "android";
    }

    /*TalkingData数据统计工具函数调用start*/
    public static void setTDAccountInfo(String idStr)
    {
        Log.d(TAG, "-------------setTDAccountInfo:"+idStr);
        // Account ids go to the collector created in onCreate.
        mThis.dataAnalysis.anylysis(idStr);
    }

    public static void payReady(float num, String order)
    {
        // payReady and payFinish only log their arguments; nothing is sent to the collector.
        Log.d(TAG, "-------------payReady---------------------num = " + num + "order = " + order);
    }

    public static void payFinish(String order)
    {
        Log.d(TAG, "-------------payFinish---------------------order = " + order);
    }
    /*TalkingData数据统计工具函数调用end*/

    public static String getLogSetting() {

        // Returns the debug file's contents, or "" when external storage is not mounted or the
        // file does not exist.
        String info = "";
        String saveName = "serverdebuginfo.txt";

        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            info = readSDFile(saveName);
        }

        Log.e("getLogSetting", "info = " + info);
        return info;
    }

    public static String readSDFile(String pName) {
        StringBuffer sb = new StringBuffer();
        // Each byte read becomes one char. On an I/O error the stack trace is printed and whatever
        // was read so far is returned.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "//" + pName);
        if (file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);

                int c;
                while ((c = fis.read()) != -1) {
                    sb.append((char) c);
                }
                fis.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            return sb.toString();
        }
        return "";
    }


    /**
     * Returns 1 only when the debug file parses as a JSON object whose debugUse value is true. A
     * missing file yields "", which fails to parse, and a missing key also throws, so both give 0.
     */
    public static int isDebugUse() {
        int ret = 0;
		String saveName = "serverdebuginfo.txt";
		String sdState = Environment.getExternalStorageState();
		if (sdState.equals(Environment.MEDIA_MOUNTED)){
            String readTxt = readSDFile(saveName);
            try {
				JSONObject debugInfoJ = new JSONObject(readTxt);
				boolean isDebug = debugInfoJ.getBoolean("debugUse");
                if (isDebug) {
                    ret = 1;
                }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
    }
    //================================================== 底层数据 ios和android提供 end=======================================================
}
