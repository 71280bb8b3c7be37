package com.zalbetro.pangchai;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.FileProvider;

import com.zalbetro.pangchai.util.SessionUtils;
import com.zalbetro.pangchai.util.manager.DownloadManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The host's parts that tests set: the device's network, a new process, the activity starts asked for.
 */
public final class TestHost {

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

    /** A new process: the app's singletons and FileProvider's roots are made again, the saved files stay. */
    public static void newProcess() throws ReflectiveOperationException {
        started.clear();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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

    private TestHost() {
    }
}
