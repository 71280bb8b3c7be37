/*
 * Drives SplashActivity under Robolectric through its start-up paths: the consent screen on a
 * first start, the storage request once consent is stored, and the version check against the local
 * shop server, which ends in MainActivity, an UpdateDialog or a toast. Each test starts from a
 * fresh simulated process. Activity starts are read oldest first through nextStarted, and
 * asynchronous work is awaited with settle, which runs the main looper until a condition holds.
 * startWithStorage stores consent and answers the permission request, so later tests can begin at
 * the version check.
 */
package com.zalbetro.pangchai;

import static com.zalbetro.pangchai.TestHost.nextStarted;
import static com.zalbetro.pangchai.AppLauncher.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalbetro.pangchai.ui.activity.MainActivity;
import com.zalbetro.pangchai.ui.activity.PrivacyPolicyActivity;
import com.zalbetro.pangchai.ui.activity.SplashActivity;
import com.zalbetro.pangchai.ui.activity.WebViewActivity;
import com.zalbetro.pangchai.ui.dialog.UpdateDialog;
import com.zalbetro.pangchai.util.PreferUtils;
import com.zalbetro.pangchai.util.ProxyUtils;
import com.zalbetro.pangchai.util.manager.DownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /**
     * The one permission the splash is expected to request; assertArrayEquals compares order and
     * length too.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Reading SERVER runs AppLauncher's static initializer, which starts the server and sets
        // the pangchai.server property before the first activity is built.
        AppLauncher.SERVER.address();
        // Clears the queued starts, FileProvider's root cache and the two singletons, so state
        // from an earlier test does not carry over.
        TestHost.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartShowsPrivacyPolicyWithBothLinks() {
        // With no stored consent, the splash is expected to start the consent screen by itself.
        Robolectric.buildActivity(SplashActivity.class).setup();

        PrivacyPolicyActivity policy = openPolicy();

        // Checks the link texts in span order: the first tip carries two links and the fourth
        // carries one.
        assertEquals(List.of("《用户协议》", "《隐私政策》"), linkTexts(policy.findViewById(R.id.tip_1)));
        assertEquals(List.of("《隐私政策》"), linkTexts(policy.findViewById(R.id.tip_4)));
    }

    @Test
    public void agreeingSavesConsentAsksForStorageAndIsNotAskedAgain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PrivacyPolicyActivity policy = openPolicy();

        policy.findViewById(R.id.agree).performClick();
        // The consent screen's result is delivered to the splash by hand, because the test builds
        // the two activities separately.
        shadowOf(splash).receiveResult(policy.getIntent(), shadowOf(policy).getResultCode(), null);

        assertTrue(policy.isFinishing());
        assertTrue(PreferUtils.getBoolean("privacyPolicy", false));
        // Agreeing should lead straight to the storage request on the same splash.
        assertArrayEquals(STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // A restart: the stored consent must survive it, so the second splash skips the consent
        // screen but still asks for storage.
        TestHost.newProcess();
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(nextStarted(PrivacyPolicyActivity.class));
        assertArrayEquals(STORAGE, shadowOf(later).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void refusingClosesTheSplashAndBackOnlyToasts() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PrivacyPolicyActivity policy = openPolicy();

        // Back must not close the consent screen; the toast is posted, so the looper is idled
        // before it is read.
        policy.onBackPressed();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("请选择是否同意协议", ShadowToast.getTextOfLatestToast());
        assertFalse(policy.isFinishing());

        policy.findViewById(R.id.refuse).performClick();
        shadowOf(splash).receiveResult(policy.getIntent(), shadowOf(policy).getResultCode(), null);

        assertTrue(splash.isFinishing());
        // With a default of true this passes only if false was actually written, so refusing must
        // store its answer.
        assertFalse(PreferUtils.getBoolean("privacyPolicy", true));
    }

    @Test
    public void agreementLinksOpenTheirPages() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        PrivacyPolicyActivity policy = openPolicy();
        // Expected title and URL for each span, in tip_1 then tip_4 order; the policy link appears
        // twice because both tips carry it.
        String[][] links = {
                {"用户协议", "https://m.shop.example/#/appUserAgreement"},
                {"隐私政策", "https://m.shop.example/#/appPrivacyAgreement"},
                {"隐私政策", "https://m.shop.example/#/appPrivacyAgreement"}};
        List<ClickableSpan> spans = new ArrayList<>(spans(policy.findViewById(R.id.tip_1)));
        spans.addAll(spans(policy.findViewById(R.id.tip_4)));

        for (int i = 0; i < links.length; i++) {
            // Each span is clicked, and the WebViewActivity it starts is built from the captured
            // intent so its title and loaded URL can be checked.
            spans.get(i).onClick(policy.findViewById(R.id.tip_1));
            Intent intent = nextStarted(WebViewActivity.class);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

            assertEquals(links[i][0], ((TextView) page.findViewById(R.id.title)).getText().toString());
            assertEquals(links[i][1], shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
            // The back control must finish the page before the next link is tried.
            page.findViewById(R.id.to_back).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void olderVersionShowsTheUpdateDialogWithTheServersDescription() throws Exception {
        // The installed version name must be older than NEWEST_VERSION, so the server answers with
        // update_flag 1 and the description it builds.
        startWithStorage(true);

        // The check answers asynchronously, so settle polls until the dialog is the latest one.
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog));
        TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.tv_update_content_desc);
        assertEquals("发现新版本 " + AppLauncher.NEWEST_VERSION, description.getText().toString());
    }

    @Test
    public void sameVersionGoesOnToMain() throws Exception {
        // Makes the package report the server's newest version, so compareVersions returns 0 and
        // no update is flagged.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = AppLauncher.NEWEST_VERSION;
        SplashActivity splash = startWithStorage(true);

        assertTrue(settle(splash::isFinishing));
        assertNotNull(nextStarted(MainActivity.class));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedStorageGoesOnToMainAfterThreeSeconds() throws Exception {
        SplashActivity splash = startWithStorage(false);
        // 2.9 s of looper time: the move to MainActivity must not have happened yet.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(nextStarted(MainActivity.class));

        // settle then runs the remaining delayed tasks, which takes the looper past the
        // three-second mark.
        assertTrue(settle(splash::isFinishing));
        assertNotNull(nextStarted(MainActivity.class));
    }

    @Test
    public void failedChecksToastAndGoOnToMain() throws Exception {
        // The first URL reaches the server on an unknown path and gets its 404; the second targets
        // port 1 on localhost, where the connection is expected to be refused.
        String[] urls = {AppLauncher.SERVER.address() + "app/noSuchCall", "http://127.0.0.1:1/app/checkVersion?versionName=1.0"};
        String[] toasts = {"Not Found", "Connection refused"};
        for (int i = 0; i < urls.length; i++) {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // The request goes through the app's HTTP layer with the splash as context, so the
            // failure is expected to reach the splash's own handling.
            ProxyUtils.getHttpProxy().get(splash, urls[i], new HashMap<>());

            assertTrue(settle(splash::isFinishing));
            // The toast text is used as the failure message, so a mismatch shows what was actually
            // displayed.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(toasts[i]));
            assertNotNull(nextStarted(MainActivity.class));
        }
    }

    @Test
    public void confirmedUpdateDownloadsInstallsAndGoesOnToMain() throws Exception {
        // Gives the device an active Wi-Fi connection before the splash starts, so the update path
        // sees a network.
        TestHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        SplashActivity splash = startWithStorage(true);
        assertTrue(settle(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog));
        UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.update_confirm).performClick();
        ProgressBar progress = dialog.findViewById(R.id.update_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The main thread is held until the apk is all written and the download has ended.
        File apk = new File(android.os.Environment.getExternalStorageDirectory(), "zalbetro_app/pangchai_app.apk");
        // Real-time polling of up to 250 × 20 ms = 5 s until every saved download record is in
        // STATE_SUCCESS; an empty map passes allMatch, so the loop then ends at once.
        for (int i = 0; i < 250 && !DownloadManager.getInstance().mSavedDownloadInfo.values().stream()
                .allMatch(info -> info.currentState == DownloadManager.STATE_SUCCESS); i++) {
            Thread.sleep(20);
        }

        assertTrue(settle(splash::isFinishing));
        // Progress is expected in bytes, so its final value equals the served file's length.
        assertEquals(new File(AppLauncher.FILES, "pangchai.apk").length(), progress.getProgress());
        Intent install = nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.zalbetro.pangchai.fileprovider", install.getData().getAuthority());
        // A second ACTION_VIEW would mean the installer was started twice.
        assertNull(nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        assertFalse(dialog.isShowing());
        assertNotNull(nextStarted(MainActivity.class));
        // In the same way, MainActivity must be started exactly once.
        assertNull(nextStarted(MainActivity.class));
        // The saved apk must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(AppLauncher.FILES, "pangchai.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    /** A start with consent given, the storage request answered by the user. */
    private SplashActivity startWithStorage(boolean granted) {
        // Storing consent first makes the splash skip the consent screen and go straight to the
        // storage request.
        PreferUtils.put("privacyPolicy", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The request code is read back from the splash's own request, so the answer below matches
        // it.
        int requestCode = shadowOf(splash).getLastRequestedPermission().requestCode;
        if (granted) {
            // Granting on the application shadow makes later permission checks agree with the
            // result passed below.
            shadowOf(app).grantPermissions(STORAGE);
        }
        splash.onRequestPermissionsResult(requestCode, STORAGE,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return splash;
    }

    private static PrivacyPolicyActivity openPolicy() {
        // Fails the test here if the splash never started the consent screen.
        Intent intent = nextStarted(PrivacyPolicyActivity.class);
        assertNotNull(intent);
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
    }

    private static List<ClickableSpan> spans(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Spans are returned in getSpans order, and the link-order assertions depend on that
        // order.
        return List.of(text.getSpans(0, text.length(), ClickableSpan.class));
    }

    private static List<String> linkTexts(TextView view) {
        Spanned text = (Spanned) view.getText();
        List<String> links = new ArrayList<>();
        for (ClickableSpan span : spans(view)) {
            // A link's text is the slice of the text that its span covers.
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
        }
        return links;
    }
}
