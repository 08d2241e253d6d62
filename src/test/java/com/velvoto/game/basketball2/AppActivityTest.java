/*
 * Robolectric tests that launch AppActivity and drive BaseActivity's static entry points, checking
 * their visible Android effects: started intents, window and view state, toasts, logs, system
 * services and files. Each test gets a freshly set-up activity and a cleared
 * ApkDownHandle.sBeginDownload, because that static flag outlives any one activity. Work queued on
 * the main thread runs only when a test idles the main looper, which is why most calls are
 * followed by idle(). The download tests serve a file from a local HTTP server and poll the flag,
 * since the transfer itself runs on a background thread.
 */
package com.velvoto.game.basketball2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.velvoto.game.basketball2.dataAny.TalkingData;
import com.velvoto.game.utils.ApkDownHandle;
import com.velvoto.game.wangwang.AppActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private AppActivity activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume before each test; the tests
        // then reach it mostly through BaseActivity's static members.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Without this reset, a flag left true by an earlier test would make the download
        // assertions pass or time out for the wrong reason.
        ApkDownHandle.sBeginDownload = false;
    }

    @Test
    public void launchShowsTheGlSurfaceWithScreenKeptOn() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
        // Resolving the launcher intent checks that the manifest makes AppActivity this package's
        // entry activity.
        assertEquals(AppActivity.class.getName(), activity.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.dataAnalysis instanceof TalkingData);
        assertSame(getMainLooper(), BaseActivity.mHandler.getLooper());
        ViewGroup content = activity.findViewById(android.R.id.content);
        Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) content.getChildAt(0);
        // The chooser is read by reflection; the expected sizes are 5-6-5 colour bits, no alpha, a
        // 16-bit depth buffer and an 8-bit stencil buffer.
        Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        String[] names = {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"};
        int[] sizes = {5, 6, 5, 0, 16, 8};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], sizes[i], (int) ReflectionHelpers.getField(chooser, names[i]));
        }
    }

    @Test
    public void webViewOverlayShowsSpinnerUntilLoadedThenCloses() {
        // Arguments are the URL, then x, y, width and height, as the layout-params checks below
        // confirm.
        BaseActivity.showWebView("http://game.test/notice", 10, 20, 300, 200);
        // Idling runs whatever showWebView queued on the main thread before the overlay is read.
        shadowOf(getMainLooper()).idle();
        ViewGroup layout = BaseActivity.m_webLayout;
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) layout.getLayoutParams();
        assertEquals(10, params.x);
        assertEquals(20, params.y);
        assertEquals(300, params.width);
        assertEquals(200, params.height);
        assertTrue(layout.isAttachedToWindow());
        WebView webView = (WebView) layout.getChildAt(0);
        assertEquals("http://game.test/notice", shadowOf(webView).getLastLoadedUrl());
        // The client loads the new URL in the same WebView and returns true, so the link stays
        // inside the overlay.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://game.test/next"));
        assertEquals("http://game.test/next", shadowOf(webView).getLastLoadedUrl());

        // The spinner is the progress dialog's decor view; a progress report of 100 must leave it
        // GONE.
        View spinner = BaseActivity.mProgressDialog.getWindow().getDecorView();
        assertTrue(BaseActivity.mProgressDialog.isShowing());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, spinner.getVisibility());

        BaseActivity.removeWebView();
        shadowOf(getMainLooper()).idle();
        assertFalse(layout.isAttachedToWindow());
        assertNull(BaseActivity.m_webLayout);
        // A second removeWebView, with m_webLayout already null, must complete without throwing.
        BaseActivity.removeWebView();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void vibrateRunsForTheGivenTime() {
        BaseActivity.vibrate(300);
        // The shadow Vibrator records the duration passed to the last vibrate call.
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void openUrlSendsViewIntentToBrowserElseToAnyViewer() {
        // With activity checking on, startActivity fails when no registered activity matches, so a
        // viewer for http must be added first.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        BaseActivity.openUrl("http://game.test/page");
        shadowOf(getMainLooper()).idle();
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(Uri.parse("http://game.test/page"), it.getData());
        // With no browser registered the intent is implicit, so the component is null and
        // resolution is left to the system.
        assertNull(it.getComponent());

        // Once the stock browser component is registered, openUrl must address it explicitly.
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        BaseActivity.openUrl("http://game.test/page");
        shadowOf(getMainLooper()).idle();
        assertEquals(browser, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void apkDownloadInstallsTheFileAndKeysGoHomeMeanwhile() throws Exception {
        byte[] apk = "new version".getBytes("UTF-8");
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            BaseActivity.apkDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk");
            shadowOf(getMainLooper()).idle();
            // The flag is checked straight after starting, while the transfer is still pending on
            // the worker thread.
            assertTrue(ApkDownHandle.sBeginDownload);
            // While a download runs, a volume key sends the user to the home screen and onKeyDown
            // reports the key as handled.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            waitForDownload();
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
        // The install intent is the one queued after the home intent that was consumed above.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        File file = new File(install.getData().getPath());
        // The APK lands directly in the external storage root under the name ApkDownHandle builds.
        assertEquals(Environment.getExternalStorageDirectory(), file.getParentFile());
        assertEquals("new version", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    @Test
    public void failedApkDownloadClearsTheFlagAndTellsThePlayer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        try {
            // The server has no handler for this path, so it answers 404 and download throws
            // before the file is opened.
            BaseActivity.apkDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk");
            shadowOf(getMainLooper()).idle();
            waitForDownload();
        } finally {
            server.stop(0);
        }
        // No install activity is started; the only feedback is the toast from the failure branch.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("新版本下载失败", ShadowToast.getTextOfLatestToast());
    }

    private static void waitForDownload() throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, idling the main looper each round
        // so the posted success or failure runnable can run and clear the flag.
        for (int i = 0; i < 500 && ApkDownHandle.sBeginDownload; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(ApkDownHandle.sBeginDownload);
    }

    @Test
    public void checkNetworkTellsWifiMobileAndNone() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, true);
        // Argument 1 also shows a toast naming the network; the result is "1" for wifi, "2" for
        // mobile and "0" for none.
        assertEquals("1", BaseActivity.checkNetwork(1));
        assertEquals("正在使用WIFI网络", ShadowToast.getTextOfLatestToast());
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, false);
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("2", BaseActivity.checkNetwork(1));
        assertEquals("正在使用2G/3G/4G网络", ShadowToast.getTextOfLatestToast());
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, false);
        assertEquals("0", BaseActivity.checkNetwork(1));
        assertEquals("未检测到网络连接", ShadowToast.getTextOfLatestToast());
        // Removing the wifi entry entirely takes a different path from a disconnected one; with
        // argument 0 the expected answer here is "2".
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals("2", BaseActivity.checkNetwork(0));
    }

    private static void setNetwork(ConnectivityManager cm, int type, boolean connected) {
        // Builds an available NetworkInfo of the given type whose detailed and plain states agree,
        // and installs it for that type on the shadow manager.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void reLoginStartsTheGameActivityAnew() {
        BaseActivity.reLogin();
        shadowOf(getMainLooper()).idle();
        // reLogin must start AppActivity again, the same class that was launched.
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeKeysMoveMusicByOneAndBackAsksBeforeQuitting() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 leaves room for one step up and one step down without reaching a volume
        // limit.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Back is consumed and opens a confirmation dialog instead of finishing the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认退出吗？", shadowOf(dialog).getTitle());
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("确认", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Confirming kills the app's own process, which the shadow records instead of ending the
        // test.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void configComesFromTheActivityElseTheFallbacks() {
        // The device id is read from TelephonyManager, so a fixed one is planted here.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        // These values come from the launched activity's config getters, and the int port comes
        // back as a string.
        assertEquals("UserVelvoto", BaseActivity.getCfgPluginName(0));
        assertEquals("201", BaseActivity.getCfgChannel());
        assertEquals("203.0.113.10", BaseActivity.getCfgLoginServerIp());
        assertEquals("8080", BaseActivity.getCfgLoginServerPort());
        assertEquals("860000000000001", BaseActivity.getCfgDeviceId());
        // Creating a subclass makes the static getters read the newest activity, so its 9090 wins.
        Robolectric.buildActivity(OtherPortActivity.class).setup();
        assertEquals("9090", BaseActivity.getCfgLoginServerPort());
        // With mThis cleared, the getters fall back: the port to 8080 and the device id to an
        // empty string.
        BaseActivity.mThis = null;
        assertEquals("8080", BaseActivity.getCfgLoginServerPort());
        assertEquals("", BaseActivity.getCfgDeviceId());
    }

    public static class OtherPortActivity extends AppActivity {
        @Override
        public int getLoginServerPort() {
            return 9090;
        }
    }

    @Test
    public void accountAndPaymentsAreRecorded() {
        BaseActivity.setTDAccountInfo("10086");
        // setTDAccountInfo writes its account line under the TalkingData tag.
        assertEquals("account:10086", ShadowLog.getLogsForTag("TalkingData").get(0).msg);
        BaseActivity.payReady(6f, "order-1");
        BaseActivity.payFinish("order-1");
        // payReady and payFinish each log one line mentioning the order id under the
        // Cocos2dxActivity tag, giving two.
        long orders = ShadowLog.getLogsForTag("Cocos2dxActivity").stream().filter(l -> l.msg.contains("order-1")).count();
        assertEquals(2, orders);
    }

    @Test
    public void debugSettingsComeFromMountedExternalStorage() throws Exception {
        // Before external storage is mounted, getLogSetting gives an empty string.
        assertEquals("", BaseActivity.getLogSetting());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage without the debug file also gives an empty string and debug use 0.
        assertEquals("", BaseActivity.getLogSetting());
        assertEquals(0, BaseActivity.isDebugUse());
        writeDebugFile("{\"debugUse\":true}");
        // getLogSetting returns the file's raw text, and isDebugUse parses it as JSON, giving 1
        // when debugUse is true.
        assertEquals("{\"debugUse\":true}", BaseActivity.getLogSetting());
        assertEquals(1, BaseActivity.isDebugUse());
        writeDebugFile("{debugUse:");
        // Text that does not parse as JSON gives 0 rather than an exception.
        assertEquals(0, BaseActivity.isDebugUse());
    }

    private static void writeDebugFile(String text) throws Exception {
        // Overwrites the file in the external storage root that getLogSetting reads.
        Files.write(new File(Environment.getExternalStorageDirectory(), "serverdebuginfo.txt").toPath(), text.getBytes("UTF-8"));
    }
}
