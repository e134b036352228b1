package com.mivorio.dev842139.app984112;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * What the system does for the app, which Robolectric leaves to the test: binding AudioService,
 * and running the services the app starts.
 */
final class TestHost {
    private TestHost() {
    }

    /** A running AudioService that the screens bind to; every track plays for five seconds. */
    static AudioService bindAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Application app = RuntimeEnvironment.getApplication();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        return audio;
    }

    /** Delivers every started service intent, AudioService's to the bound one, until none is left. */
    static void runServices(AudioService audio) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper.idleMainLooper();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                handle(started);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Every local broadcast of the actions prefix + name from here on, in the order sent. */
    static List<Intent> listen(String prefix, String... names) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs one started IntentService's intent on this thread, as its worker would. */
    static void handle(Intent started) throws Exception {
        Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
        IntentService service = (IntentService) Robolectric.buildService(type, started).create().get();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
    }
}
