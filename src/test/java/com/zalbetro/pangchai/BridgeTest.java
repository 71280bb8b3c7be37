/*
 * Robolectric tests of the JavaScript bridge that MainActivity registers on its web view under the
 * name "android". Each test calls bridge methods by name through page(), as the page's script
 * would, then checks stored values, the clipboard, toasts, dialogs, started intents, files under
 * the app folder and the JavaScript sent back to the page. Downloads are served from the "files/"
 * path of AppLauncher.SERVER and followed through DownloadManager state changes.
 */
package com.zalbetro.pangchai;

import static com.zalbetro.pangchai.TestHost.nextStarted;
import static com.zalbetro.pangchai.AppLauncher.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Base64;

import com.zalbetro.pangchai.ui.activity.MainActivity;
import com.zalbetro.pangchai.ui.dialog.DownloadDialog;
import com.zalbetro.pangchai.ui.weight.PangchaiWebView;
import com.zalbetro.pangchai.util.FileUtils;
import com.zalbetro.pangchai.util.SessionUtils;
import com.zalbetro.pangchai.util.manager.DownloadManager;
import com.zalbetro.pangchai.util.manager.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private MainActivity main;
    private PangchaiWebView webView;
    private File appFolder;
    private String files;

    @Before
    public void setUp() throws Exception {
        // notes.txt is written into AppLauncher.FILES before each test, so files + "notes.txt"
        // yields "商品清单", the content the download tests expect to find on disk.
        files = AppLauncher.SERVER.address() + "files/";
        Files.write(new File(AppLauncher.FILES, "notes.txt").toPath(), "商品清单".getBytes(StandardCharsets.UTF_8));
        TestHost.newProcess();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.findViewById(R.id.main_webView);
        // Every save and download is expected under zalbetro_app in external storage; its parent
        // is where a name with "../" would escape to.
        appFolder = new File(Environment.getExternalStorageDirectory(), "zalbetro_app");
    }

    @Test
    public void tokenIsSavedAndClearedAcrossRestarts() throws Exception {
        // The token set through getDataFormVue must survive TestHost.newProcess, and after logOut
        // the next process must read an empty string, not null.
        page("getDataFormVue", "token-42");
        TestHost.newProcess();
        assertEquals("token-42", SessionUtils.getInstance().getToken());

        page("logOut");
        TestHost.newProcess();
        assertEquals("", SessionUtils.getInstance().getToken());
    }

    @Test
    public void versionNameIsTheManifests() throws Exception {
        // "1.0" is expected to be the manifest's versionName as the bridge reports it.
        assertEquals("1.0", page("getVersionName"));
    }

    @Test
    public void copyTextFillsTheClipboard() throws Exception {
        page("copyText", "邀请码 8848");

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 8848", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void saveFileWritesIntoTheAppFolderOnly() throws Exception {
        String base64 = Base64.encodeToString("图片".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);

        // A name with "../" must write nothing outside the app folder and show no toast at all;
        // idling the main looper first runs any toast that was posted.
        page("saveFile", base64, "../outside.txt");
        shadowOf(main.getMainLooper()).idle();
        assertFalse(new File(appFolder.getParentFile(), "outside.txt").exists());
        assertNull(ShadowToast.getTextOfLatestToast());

        page("saveFile", base64, "poster.png");
        shadowOf(main.getMainLooper()).idle();
        File saved = new File(appFolder, "poster.png");
        assertEquals("图片", Files.readString(saved.toPath()));
        assertEquals("存储成功", ShadowToast.getTextOfLatestToast());
        // A successful save also calls downloadSuccess in the page with the absolute path of the
        // written file.
        assertEquals("javascript:downloadSuccess('" + saved.getPath() + "')", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void downloadShowsProgressAndTellsThePage() throws Exception {
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI);

        page("pangchaiDownload", files + "notes.txt");

        File saved = new File(appFolder, "notes.txt");
        // The download finishes off the main thread, so the test waits through settle until the
        // page has been called back before it reads the file.
        assertTrue(settle(() -> shadowOf(webView).getLastEvaluatedJavascript() != null));
        assertEquals("商品清单", Files.readString(saved.toPath()));
        assertEquals("javascript:downloadSuccess('" + saved.getPath() + "')", shadowOf(webView).getLastEvaluatedJavascript());
        // The progress dialog shown during the download must be a DownloadDialog and must be
        // closed once it ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadDialog);
        assertFalse(progress.isShowing());
    }

    @Test
    public void fileNameComesFromContentDispositionElseTheUrl() {
        // The query string is dropped from the name, and missing.txt, which gets an error answer,
        // still takes its name from the URL.
        assertEquals("notes.txt", FileUtils.getFileNameFromUrl(files + "notes.txt?v=2"));
        assertEquals("missing.txt", FileUtils.getFileNameFromUrl(files + "missing.txt"));
    }

    @Test
    public void nonOkAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        // The observer is registered before the call so that every state change of this download
        // is recorded.
        List<Integer> states = observeStates();

        page("pangchaiDownload", files + "missing.txt");

        // Waiting for STATE_ERROR first makes sure the download has ended before the absence
        // checks below run.
        assertTrue(settle(() -> states.contains(DownloadManager.STATE_ERROR)));
        assertFalse(new File(appFolder, "missing.txt").exists());
        assertFalse(states.contains(DownloadManager.STATE_SUCCESS));
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void mobileDataAsksFirstAndNoNetworkToasts() throws Exception {
        TestHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        List<Integer> states = observeStates();

        page("pangchaiDownload", files + "notes.txt");
        // On mobile data the download waits behind a tips dialog; giving up closes it before any
        // state change.
        Dialog tips = ShadowDialog.getLatestDialog();
        tips.findViewById(R.id.give_up_download).performClick();
        assertFalse(tips.isShowing());
        assertTrue(states.isEmpty());

        page("pangchaiDownload", files + "notes.txt");
        // Continuing on a fresh tips dialog must start the download and reach success.
        ShadowDialog.getLatestDialog().findViewById(R.id.continue_download).performClick();
        assertTrue(settle(() -> states.contains(DownloadManager.STATE_SUCCESS)));

        // A null network means no active connection; the download then only toasts, and idling the
        // looper shows it.
        TestHost.setNetwork(null);
        page("pangchaiDownload", files + "notes.txt");
        shadowOf(main.getMainLooper()).idle();
        assertEquals("请检查您的网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void namedDownloadAndLuaAppendWriteTheirFiles() throws Exception {
        // Threads started by the bridge could die from uncaught exceptions; the default handler is
        // swapped to collect them so the test can assert that none died, and it is restored in
        // finally.
        List<Throwable> died = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.add(e));
        // One-shot local server on a free port: it reads the request once, then announces a
        // chunked body whose first chunk is 0x10, that is 16 bytes, but sends only "abc" before
        // closing, so reading the body fails partway.
        ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket connection = cut.accept()) {
                connection.getInputStream().read(new byte[4096]);
                connection.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\nabc".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }).start();
        try {
            // The cut-off answer must leave no cut.lua behind and kill no thread.
            page("addTextToLua", "http://127.0.0.1:" + cut.getLocalPort() + "/", "cut.lua", "uid=7", "ignored.lua");
            // Named downloads and Lua appends whose name contains "../" must not write outside the
            // app folder.
            page("pangchaiDownload", files + "notes.txt", "../outside.txt");
            page("addTextToLua", files + "notes.txt", "../outside.txt", "uid=7", "ignored.lua");
            page("pangchaiDownload", files + "notes.txt", "list.txt");
            // addTextToLua is expected to write the downloaded text, a "/" and its third argument,
            // giving "商品清单/uid=7"; the fourth argument plays no part in the names checked.
            page("addTextToLua", files + "notes.txt", "main.lua", "uid=7", "ignored.lua");
            // Work started by these calls is awaited by joining every live thread whose class is
            // nested in the bridge's class, so all five calls have finished before the asserts.
            Class<?> bridge = shadowOf(webView).getJavascriptInterface("android").getClass();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getEnclosingClass() == bridge) {
                    thread.join();
                }
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            cut.close();
        }

        assertEquals(List.of(), died);
        assertFalse(new File(appFolder.getParentFile(), "outside.txt").exists());
        assertFalse(new File(appFolder, "cut.lua").exists());
        File named = new File(appFolder, "list.txt");
        File lua = new File(appFolder, "main.lua");
        assertEquals("商品清单", Files.readString(named.toPath()));
        assertEquals("商品清单/uid=7", Files.readString(lua.toPath()));
    }

    @Test
    public void skipToQQOpensTheChatOnlyWithQQInstalled() throws Exception {
        // Without QQ installed the bridge only toasts.
        page("skipToQQ", "10001");
        shadowOf(main.getMainLooper()).idle();
        assertEquals("您未安装QQ", ShadowToast.getTextOfLatestToast());

        // Once the package is installed, the bridge starts a VIEW intent whose chat link carries
        // uin 10001.
        install("com.tencent.mobileqq");
        page("skipToQQ", "10001");
        Intent chat = nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction()));
        assertTrue(chat.getDataString(), chat.getDataString().startsWith("mqqwpa://im/chat?chat_type=wpa&uin=10001&"));
    }

    @Test
    public void sharePanelSendsThroughWechatOnlyWhenInstalled() throws Exception {
        // shareWx opens the share panel first; the buttons inside it decide whether WeChat is
        // used.
        page("shareWx", "https://m.shop.example/#/goods/7");
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());

        panel.findViewById(R.id.wchat_friend).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertEquals("您尚未安装微信", ShadowToast.getTextOfLatestToast());

        install("com.tencent.mm");
        panel.findViewById(R.id.wechat_circle).performClick();
        shadowOf(main.getMainLooper()).idle();
        // With WeChat installed the Moments button shows no new toast, so the count stays at the
        // earlier one.
        assertEquals(1, ShadowToast.shownToastCount());

        panel.findViewById(R.id.close_share_layout).performClick();
        assertFalse(panel.isShowing());
    }

    @Test
    public void downloadServicePostsItsNotification() {
        // The created service is registered as the result of binding to DownloadService, so the
        // bindService in initService connects to this instance; idling the looper delivers the
        // connection.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(main, DownloadService.class), service.onBind(new Intent()));

        DownloadManager.getInstance().initService(main);
        shadowOf(main.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is expected to carry the app name as its title.
        assertNotNull(shadowOf(manager).getNotification(0));
        assertEquals("胖柴", shadowOf(shadowOf(manager).getNotification(0)).getContentTitle());
    }

    /** Calls the object registered as "android" the way the page does: by method name. */
    private Object page(String method, Object... args) throws Exception {
        // Lookup matches name and argument count only and invokes the first declared match;
        // arguments must fit the parameter types at run time, or invoke throws
        // IllegalArgumentException.
        Object bridge = shadowOf(webView).getJavascriptInterface("android");
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                // setAccessible lets non-public bridge methods be called as well.
                candidate.setAccessible(true);
                return candidate.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private List<Integer> observeStates() {
        List<Integer> states = new ArrayList<>();
        DownloadManager.getInstance().registerObserver(new DownloadManager.DownloadObserver() {
            public void onDownloadStateChanged(DownloadManager.DownloadInfo info) {
                // Each state change appends the info's current state, in the order reported.
                states.add(info.currentState);
            }

            public void onDownloadProgressChanged(DownloadManager.DownloadInfo info) {
            }
        });
        return states;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package gets a signature built from its name's bytes, so it counts as installed for
        // the QQ and WeChat checks.
        info.signatures = new Signature[]{new Signature(packageName.getBytes(StandardCharsets.UTF_8))};
        shadowOf(main.getPackageManager()).installPackage(info);
    }
}
