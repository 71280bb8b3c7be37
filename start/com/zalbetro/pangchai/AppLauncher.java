/*
 * Runs the app under Robolectric as a scripted host: it launches SplashActivity, then lets step
 * perform one host action at a time (building a requested in-app activity, removing a finishing
 * one and returning its result, granting a new permission request, or capturing a newly shown
 * dialog) until nothing changes for five seconds. After that it applies the next tap from the taps
 * property, or stops when none are left. open and step keep stack, callers and requestCodes in
 * step, and every opened screen and dialog is drawn to a numbered PNG. SERVER and FILES also serve
 * SplashTest.
 */
package com.zalbetro.pangchai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.zalbetro.pangchai.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shop.ShopServer;

/**
 * The start: runs the app as Android would, under Robolectric, doing the host's part only. It starts
 * the shop's stand-in server before the app reads its address, launches the manifest's launcher,
 * starts each activity the app asks for and hands results back, answers permission requests with
 * "allow", and prints and saves a PNG of each screen and dialog under target/screens. The user's taps
 * come from -Dtaps=id,id,... (view id names, or "back"). Not a test: mvn test -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * The version the server reports as newest; -Dshop.version changes it, which switches runs
     * between the update and no-update paths.
     */
    public static final String NEWEST_VERSION = System.getProperty("shop.version", "1.5");
    /**
     * The folder served under /files/, relative to the working directory.
     */
    public static final File FILES = new File("target/shop-files");
    /**
     * Created during class initialization, so the first use of AppLauncher starts the server and
     * publishes its address.
     */
    public static final ShopServer SERVER = startServer();

    private static ShopServer startServer() {
        try {
            // The result of mkdirs is ignored; a missing folder shows up as a failure of the copy
            // below.
            FILES.mkdirs();
            // the update "apk": the app's own compiled resources, an apk-format file the build makes
            Files.copy(new File("target/resources.ap_").toPath(), new File(FILES, "pangchai.apk").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            // Port 0 lets the system pick a free port, and address() then reports the chosen one.
            ShopServer server = new ShopServer(0, NEWEST_VERSION, FILES, "pangchai.apk");
            // Published as a system property, so code in the same JVM can read the address without
            // a fixed port.
            System.setProperty("pangchai.server", server.address());
            return server;
        } catch (Exception e) {
            // A failure here aborts class initialization, so any test that touches AppLauncher
            // fails.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, delayed tasks included, until the condition holds or 5 s pass. */
    public static boolean settle(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give about 5 s of wall time; runToEndOfTasks also runs
        // delayed tasks, while other threads get real time through the sleep.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Activities in start order; the last is the top one, which receives taps and whose starts and
     * permission requests are read.
     */
    private final List<Activity> stack = new ArrayList<>();
    /** Activity starts not yet done, oldest first (Robolectric hands out the newest first). */
    private final List<ShadowActivity.IntentForResult> started = new ArrayList<>();
    /**
     * Who started each activity; null for the launcher start.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * -1 marks a plain start with no result to deliver.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private final File screens = new File("target/screens");
    private int shots;
    /**
     * The dialog saved last; it prevents saving the same dialog twice and is the tap target while
     * it shows.
     */
    private Dialog lastDialog;
    private ShadowActivity.PermissionsRequest lastPermissionRequest;

    @Test
    public void start() throws Exception {
        System.out.println("shop stand-in: " + SERVER.address() + ", newest version " + NEWEST_VERSION);
        screens.mkdirs();
        // Splitting an empty property yields one empty element; remove("") drops only the first
        // empty entry, so an empty property becomes an empty queue.
        Deque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("taps", "").split(",")));
        taps.remove("");
        open(null, new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
                SplashActivity.class.getName()), -1);
        while (!stack.isEmpty()) {
            // Each step that does something restarts the wait, so a tap is applied only after the
            // app has been idle for a whole settle window.
            if (settle(this::step)) {
                continue;
            }
            if (taps.isEmpty()) {
                // Out of taps while the app is idle: the run ends and leaves the app open.
                System.out.println("waiting for the user on " + name(top()) + (showing() ? " and its dialog" : ""));
                return;
            }
            tap(taps.poll());
        }
        System.out.println("the app has closed");
    }

    /** Does the host's next part, if any: true when something happened. */
    private boolean step() {
        Activity top = top();
        int newest = started.size();
        // Starts come out newest first; inserting each one at the same index puts them back in
        // oldest-first order after anything queued earlier. Example: starts A then B come back as
        // B, A; inserting B and then A at index n gives [..., A, B].
        for (ShadowActivity.IntentForResult next; (next = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
            started.add(newest, next);
        }
        // Only one start is handled per step, so settle checks again between actions.
        if (!started.isEmpty()) {
            ShadowActivity.IntentForResult next = started.remove(0);
            // Only activities of this package are built; anything else is logged as a system
            // request and dropped.
            if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(top.getPackageName())) {
                open(top, next.intent, next.requestCode);
            } else {
                System.out.println("host: " + name(top) + " asks the system for " + next.intent);
            }
            return true;
        }
        // Iterates over a copy because the finishing activity is removed inside the loop;
        // returning right after keeps it to one removal per step.
        for (Activity activity : new ArrayList<>(stack)) {
            if (activity.isFinishing()) {
                stack.remove(activity);
                System.out.println("finished: " + name(activity));
                Activity caller = callers.remove(activity);
                int requestCode = requestCodes.remove(activity);
                // Results go back only for starts with a non-negative request code, which is the
                // startActivityForResult convention.
                if (caller != null && requestCode >= 0) {
                    shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                return true;
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // Identity comparison, because the shadow keeps returning the last request; each request
        // is therefore answered once.
        if (request != null && request != lastPermissionRequest) {
            lastPermissionRequest = request;
            System.out.println("host: allows " + Arrays.toString(request.requestedPermissions));
            // Grants on the application shadow first, so permission checks agree with the callback
            // below.
            shadowOf(top.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            return true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is captured once, the first time it is seen showing.
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            save("dialog " + dialog.getClass().getSimpleName() + " on " + name(top), dialog.getWindow().getDecorView());
            return true;
        }
        return false;
    }

    private void open(Activity caller, Intent intent, int requestCode) {
        try {
            // The component must name an Activity subclass on the classpath; asSubclass throws
            // ClassCastException otherwise.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            stack.add(activity);
            callers.put(activity, caller);
            requestCodes.put(activity, requestCode);
            save("screen " + name(activity), activity.getWindow().getDecorView());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void tap(String idName) {
        System.out.println("user taps: " + idName);
        if (idName.equals("back")) {
            // A down and up pair, as a real back press sends both.
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return;
        }
        // getIdentifier returns 0 for an unknown name; findViewById then finds nothing, and the
        // check below reports it.
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        // A showing dialog takes the tap, since it sits over the activity.
        View root = showing() ? lastDialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        View view = root.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on the screen");
        }
        view.performClick();
    }

    private void save(String what, View view) {
        // The counter prefix keeps files in capture order; runs of non-word characters become
        // underscores, so with shots at 2, "dialog UpdateDialog on SplashActivity" is saved as
        // 03-dialog_UpdateDialog_on_SplashActivity.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shots, what.replaceAll("\\W+", "_")));
        // Sizes are clamped to 1 px because createBitmap rejects zero, which a view that is not
        // laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println(what + " -> " + file);
    }

    private boolean showing() {
        return lastDialog != null && lastDialog.isShowing();
    }

    private Activity top() {
        return stack.get(stack.size() - 1);
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }
}
