/*
 * Drives one call through MainActivity and its SmitCall plugin under Robolectric and prints what
 * happens at each step. It calls start without the microphone and then with it, and shows any
 * battery-optimization request that opened. It then runs the service that start asked for and
 * reads its foreground notification. Next it sends the notification's first action and runs the
 * service start that this produced. Last it calls stop. The two listeners print every "state" and
 * "leave" event as the plugin sends it.
 */
package ru.pririrel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start: mvn -q test -Dtest=AppExample -Dtitle="Main". Robolectric plays Android, this
 * class the web page; it prints each step and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String title = System.getProperty("title", "Main");
        // setup() runs onCreate, where MainActivity registers CallPlugin before BridgeActivity
        // creates and loads the registered plugins, so getPlugin finds it under its
        // @CapacitorPlugin name.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity started");
        Plugin plugin = activity.getPlugin("SmitCall");
        // Subscribing before any call means every event prints as it is sent, and none is held
        // back for a later listener.
        plugin.addListener("state", e -> System.out.println("event state: " + e));
        plugin.addListener("leave", e -> System.out.println("event leave: " + e));
        JSObject options = new JSObject().put("title", title);

        // callPluginMethod gives null when start did not resolve, so the printed result shows
        // whether the call resolved without RECORD_AUDIO.
        System.out.println("start(" + options + ") without the microphone: "
                + activity.callPluginMethod("SmitCall", "start", options));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.out.println("start(" + options + ") with the microphone: "
                + activity.callPluginMethod("SmitCall", "start", options));
        // getNextStartedActivity is null when start opened no activity, printed as "no".
        Intent battery = shadowOf(app).getNextStartedActivity();
        System.out.println("battery-optimization request opened: "
                + (battery == null ? "no" : battery.getAction() + " " + battery.getDataString()));

        // Robolectric only records a started service, so the intent that start queued is built
        // into a controller, and create plus startCommand(flags 0, startId 1) run it by hand.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getString(Notification.EXTRA_TEXT));

        System.out.println("tap on \"" + n.actions[0].title + "\"");
        // Sending the action only records another service start, so it is run as a new service
        // instance with startId 2.
        n.actions[0].actionIntent.send();
        ServiceController<CallService> leave = Robolectric.buildService(CallService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        System.out.println("service stopped itself: " + shadowOf(leave.get()).isStoppedBySelf());

        System.out.println("stop(): " + activity.callPluginMethod("SmitCall", "stop", new JSObject()));
        // Prints the intent that was passed to stopService, or null if stop stopped nothing.
        System.out.println("stopped: " + shadowOf(app).getNextStoppedService());
    }
}
