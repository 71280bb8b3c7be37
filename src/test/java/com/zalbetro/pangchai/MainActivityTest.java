/*
 * Robolectric tests of MainActivity's web screen: page loading and its error overlays, which links
 * load in place, the double back press that exits, and the file chooser with its picture panel,
 * camera, gallery and permission paths. Each test drives the WebViewClient and WebChromeClient
 * callbacks by hand, then checks view visibility, loaded URLs, started intents, toasts and what
 * reached the page's ValueCallback.
 */
package com.zalbetro.pangchai;

import static com.zalbetro.pangchai.TestHost.nextStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.zalbetro.pangchai.ui.activity.MainActivity;
import com.zalbetro.pangchai.ui.weight.PangchaiWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same as the default of Constant.SERVER, the URL the activity loads at startup.
     */
    private static final String HOME = "https://m.shop.example/";

    private MainActivity main;
    private PangchaiWebView webView;
    private WebViewClient client;
    /**
     * chosen and answered record what the file chooser callback received; answered tells a null
     * answer apart from no answer at all.
     */
    private Uri[] chosen;
    private boolean answered;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        // as on a device, the public folders lie in the external storage root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.findViewById(R.id.main_webView);
        // The WebViewClient the activity installed; tests call its callbacks directly instead of
        // loading real pages.
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void shopPageLoadsWithProgressBar() {
        // setup() runs the activity through onCreate, which must already have loaded HOME.
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());

        client.onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar));

        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, visibility(R.id.progress_bar));
        assertEquals(View.GONE, visibility(R.id.layout_404));
        assertEquals(View.GONE, visibility(R.id.layout_http));
    }

    @Test
    public void notFoundShowsItsOverlayWhoseButtonLoadsHome() {
        // Loading a shop link in place makes it the web view's URL, which the error callbacks
        // below are reported against.
        client.shouldOverrideUrlLoading(webView, HOME + "#/goods/7");
        String page = webView.getUrl();
        client.onPageStarted(webView, page, null);
        // A 404 for the page itself selects the 404 overlay rather than the refresh overlay.
        client.onReceivedHttpError(webView, request(page), response(404));
        client.onPageFinished(webView, page);

        assertEquals(View.VISIBLE, visibility(R.id.layout_404));
        assertEquals(View.GONE, visibility(R.id.layout_http));
        assertEquals(View.GONE, visibility(R.id.progress_bar));

        main.findViewById(R.id.skip_to_main).performClick();
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void otherFailuresShowTheRefreshOverlayUntilACleanLoad() {
        client.onPageStarted(webView, HOME, null);
        // Any other HTTP status shows the refresh overlay at once, before onPageFinished.
        client.onReceivedHttpError(webView, request(HOME), response(500));
        assertEquals(View.VISIBLE, visibility(R.id.layout_http));
        assertEquals(View.GONE, visibility(R.id.layout_404));

        // A later start and finish with no error hides it again.
        client.onPageStarted(webView, HOME, null);
        client.onPageFinished(webView, HOME);
        assertEquals(View.GONE, visibility(R.id.layout_http));

        client.onPageStarted(webView, HOME, null);
        // A network error such as a failed host lookup selects the same overlay as a 500.
        client.onReceivedError(webView, request(HOME), error());
        client.onPageFinished(webView, HOME);
        assertEquals(View.VISIBLE, visibility(R.id.layout_http));

        main.findViewById(R.id.tv_refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void errorsOfThePagesResourcesChangeNothing() {
        client.onPageStarted(webView, HOME, null);
        // request() marks every request as main frame, so only a URL different from the page's own
        // tells these resource failures apart; no overlay may appear and the progress bar stays.
        client.onReceivedHttpError(webView, request(HOME + "logo.png"), response(404));
        client.onReceivedError(webView, request(HOME + "app.js"), error());

        assertEquals(View.GONE, visibility(R.id.layout_404));
        assertEquals(View.GONE, visibility(R.id.layout_http));
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar));
    }

    @Test
    public void shopLinksLoadInPlaceOtherSitesOpenOutsideAndOtherSchemesAreDropped() {
        // An http link to the shop host loads in place although HOME uses https, so the scheme
        // does not decide this.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://m.shop.example/#/cart"));
        assertEquals("http://m.shop.example/#/cart", shadowOf(webView).getLastLoadedUrl());

        // A link to another host goes out as a VIEW intent and leaves the web view where it was.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pay.example/order"));
        assertEquals("http://m.shop.example/#/cart", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://pay.example/order", nextStarted(intent -> Intent.ACTION_VIEW.equals(intent.getAction())).getDataString());
        // checkActivities(true) makes starting an intent that no activity resolves throw
        // ActivityNotFoundException; the same link must still be handled and return true.
        shadowOf(main.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://pay.example/order"));

        // Other schemes are swallowed: handled, not loaded and no intent started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/business"));
        assertEquals("http://m.shop.example/#/cart", shadowOf(webView).getLastLoadedUrl());
        assertNull(nextStarted(intent -> true));
    }

    @Test
    public void backTwiceWithinTwoSecondsExitsButAHeldKeyDoesNot() {
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(press);
        shadowOf(main.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        // changeTimeRepeat gives a repeat count of 1, as for a held key; such a repeat must not
        // count as the second press.
        main.dispatchKeyEvent(KeyEvent.changeTimeRepeat(press, SystemClock.uptimeMillis(), 1));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // A fresh press right after the first kills the process.
        main.dispatchKeyEvent(press);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void nonImageTypesOpenTheSystemFilePicker() {
        choose("");
        Intent picker = nextStarted(intent -> Intent.ACTION_GET_CONTENT.equals(intent.getAction()));
        Uri file = Uri.parse("content://documents/report.pdf");

        // 161 is the request code the system picker is started with; the picked URI reaches the
        // page as a one-element array.
        main.onActivityResult(161, Activity.RESULT_OK, new Intent().setData(file));

        assertEquals("*/*", picker.getType());
        assertArrayEquals(new Uri[]{file}, chosen);
    }

    @Test
    public void cameraShotReachesThePage() {
        Dialog panel = choose("image/gif");
        panel.findViewById(R.id.tv_start_camera).performClick();
        // Choosing the camera first requests CAMERA; grant checks that request and answers it as
        // granted.
        grant(Manifest.permission.CAMERA);

        Intent camera = nextStarted(intent -> MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()));
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file lies in the download folder under the storage root, named with digits
        // and ".jpg".
        assertTrue(output.getPath(), output.getPath().matches("/download/\\d+\\.jpg"));

        // The camera result carries no data, yet the page still gets the output URI chosen before
        // the shot.
        main.onActivityResult(163, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, chosen);
    }

    @Test
    public void galleryPickReachesThePage() {
        Dialog panel = choose("image/*");
        panel.findViewById(R.id.tv_choice_pic).performClick();
        // The gallery path asks for WRITE_EXTERNAL_STORAGE.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent gallery = nextStarted(intent -> Intent.ACTION_PICK.equals(intent.getAction()));
        Uri picture = Uri.parse("content://media/external/images/media/9");
        // 162 is the gallery request code; the URI in the result data is passed on to the page.
        main.onActivityResult(162, Activity.RESULT_OK, new Intent().setData(picture));

        assertEquals("image/*", gallery.getType());
        assertArrayEquals(new Uri[]{picture}, chosen);
    }

    @Test
    public void cancelClosesThePanelAndAnswersNull() {
        Dialog panel = choose("image/gif");
        // Cancel must close the panel and still answer the callback with null, since a WebView
        // file input whose callback is never invoked stops opening new choosers.
        panel.findViewById(R.id.tv_aquire_pic_cancle).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertFalse(panel.isShowing());
        assertTrue(answered);
        assertNull(chosen);

        answered = false;
        choose("image/gif");
        // A canceled gallery result also answers the callback.
        main.onActivityResult(162, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
    }

    @Test
    public void refusedPermissionToastsAndAnswersNull() {
        Dialog panel = choose("image/gif");
        panel.findViewById(R.id.tv_start_camera).performClick();
        // A denied camera permission under request code 163 shows the storage-permission toast and
        // answers null without starting the camera.
        main.onRequestPermissionsResult(163, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(main.getMainLooper()).idle();

        assertEquals("存储权限未开启,请先在设置里面打开应用的存储空间权限", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(intent -> MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())));
        assertTrue(answered);
        assertNull(chosen);
    }

    /** The page's file input with that accept type; returns the picture panel if one shows. */
    private Dialog choose(String acceptType) {
        ValueCallback<Uri[]> callback = value -> {
            answered = true;
            chosen = value;
        };
        // The chooser params report only MODE_OPEN and the one accept type; everything else is
        // null or false.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{acceptType};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        });
        // Idling runs anything the activity posted before the panel is looked up.
        shadowOf(main.getMainLooper()).idle();
        Dialog panel = ShadowDialog.getLatestDialog();
        // getLatestDialog can return a dialog from an earlier step, so only a showing one counts
        // as the panel; otherwise null is returned.
        return panel != null && panel.isShowing() ? panel : null;
    }

    private void grant(String permission) {
        // The activity must have asked for exactly this one permission; the test then grants it in
        // the shadow application and reports the result with the request code the activity used.
        assertArrayEquals(new String[]{permission}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(main.getApplication()).grantPermissions(permission);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    private static WebResourceResponse response(int status) {
        // A response with the given status, a matching reason text, no headers and no body.
        return new WebResourceResponse("text/html", "UTF-8", status, "status " + status, Map.of(), null);
    }

    private static WebResourceError error() {
        // ERROR_HOST_LOOKUP is the WebView error for a host name that could not be resolved.
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    private static WebResourceRequest request(String url) {
        // Every fake request reports main frame, GET, no redirect, no gesture and no headers; only
        // the URL varies.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }
}
