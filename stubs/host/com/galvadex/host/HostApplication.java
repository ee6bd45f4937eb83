/*
 * Stand-in for Android's part in hosting the app's services, which Robolectric does not do: it
 * creates a service when the app starts it, hands its binder to bindService, lists it among the
 * running services while it runs and destroys it on stopService, all on the main thread as Android
 * does. Tests and the start give it to Robolectric with @Config(application = HostApplication.class).
 */
package com.galvadex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostApplication extends Application {

    private final Map<ComponentName, Service> running = new HashMap<>();
    private int startId = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        listRunning();
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private Service create(Intent intent) {
        ComponentName name = intent.getComponent();
        Service service = running.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class), intent).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, service);
            listRunning();
        }
        return service;
    }

    private void listRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            infos.add(info);
        }
        shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setServices(infos);
    }

    @Override
    public ComponentName startService(final Intent intent) {
        onMain(() -> create(intent).onStartCommand(intent, 0, ++startId));
        return intent.getComponent();
    }

    @Override
    public boolean stopService(final Intent intent) {
        onMain(() -> {
            Service service = running.remove(intent.getComponent());
            if (service != null) {
                listRunning();
                service.onDestroy();
            }
        });
        return true;
    }

    @Override
    public boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        onMain(() -> connection.onServiceConnected(intent.getComponent(), create(intent).onBind(intent)));
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
    }

    public boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(new ComponentName(this, service));
    }
}
