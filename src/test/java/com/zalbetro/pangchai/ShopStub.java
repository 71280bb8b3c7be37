package com.zalbetro.pangchai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zalbetro.pangchai.util.SessionUtils;
import com.zalbetro.pangchai.util.manager.DownloadManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import shop.ShopServer;

/**
 * Starts the shop's stand-in server once, before the app reads its address, and waits for the app's
 * background work to reach the main looper.
 */
public final class ShopStub {

    public static final String NEWEST_VERSION = System.getProperty("shop.version", "1.5");
    public static final File FILES = new File("target/shop-files");
    public static final ShopServer SERVER = start();

    private static ShopServer start() {
        try {
            FILES.mkdirs();
            // the update "apk": the app's own compiled resources, an apk-format file the build makes
            Files.copy(new File("target/resources.ap_").toPath(), new File(FILES, "pangchai.apk").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            ShopServer server = new ShopServer(0, NEWEST_VERSION, FILES, "pangchai.apk");
            System.setProperty("pangchai.server", server.address());
            return server;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper, delayed tasks included, until the condition holds or 5 s pass. */
    public static boolean settle(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Activity starts not yet looked at, oldest first (Robolectric hands out the newest first). */
    private static final List<Intent> started = new ArrayList<>();

    /** The oldest activity start the app asked for that matches; null if none. */
    public static Intent nextStarted(Predicate<Intent> match) {
        int newest = started.size();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(newest, intent);
        }
        for (Intent intent : started) {
            if (match.test(intent)) {
                started.remove(intent);
                return intent;
            }
        }
        return null;
    }

    public static Intent nextStarted(Class<?> activity) {
        return nextStarted(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
    }

    /** A new process: the app's singletons are made again, the saved preferences stay. */
    public static void newProcess() throws ReflectiveOperationException {
        started.clear();
        for (Class<?> singleton : new Class<?>[]{SessionUtils.class, DownloadManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The device's active network: a ConnectivityManager type, or null for none. */
    public static void setNetwork(Integer type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private ShopStub() {
    }
}
