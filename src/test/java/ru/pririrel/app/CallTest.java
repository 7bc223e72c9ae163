/*
 * Tests MainActivity, CallPlugin and CallService together under Robolectric. Each test launches
 * MainActivity the way the launcher would and records every "state" and "leave" event from its
 * SmitCall plugin, as text, in events. Assertions then compare that event sequence. Robolectric
 * only records started services and activities, so the tests take the next recorded intent and
 * drive the service lifecycle by hand through run(). They cover the microphone check, the
 * foreground notification and locks, the one-time battery request, stop, the leave action, leave
 * events held for a later listener, the notification tap and activity destroy.
 */
package ru.pririrel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the event name, a space and the event's JSON, in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the package's launch intent names MainActivity, so the activity under test
        // is the one a real launch opens.
        assertEquals(MainActivity.class.getName(), className(launch));
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        listen(controller.get());
    }

    private void listen(MainActivity activity) {
        // Listeners attach to the plugin of the given activity, so listen(second) can later
        // receive events that were held for that plugin.
        activity.getPlugin("SmitCall").addListener("state", e -> events.add("state " + e));
        activity.getPlugin("SmitCall").addListener("leave", e -> events.add("leave " + e));
    }

    private JSObject start(String title) {
        // A null title leaves the key out, so PluginCall.getString falls back to whatever default
        // CallPlugin passes.
        JSObject options = title == null ? new JSObject() : new JSObject().put("title", title);
        // Null means start did not resolve, because BridgeActivity returns the call's result only
        // after resolve().
        return controller.get().callPluginMethod("SmitCall", "start", options);
    }

    /** Grants the microphone, starts a call and runs the service that it started. */
    private ServiceController<CallService> startCall(String title) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNotNull(start(title));
        return run(shadowOf(app).getNextStartedService());
    }

    private static ServiceController<CallService> run(Intent intent) {
        return Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private static Notification notification(ServiceController<CallService> service) {
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private boolean locksHeld() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Exactly one active Wi-Fi lock must agree with the latest wake lock's held state, so both
        // locks are checked as a pair and that shared state is returned.
        boolean wifiHeld = shadowOf(wifi).getActiveLockCount() == 1;
        assertEquals(wifiHeld, ShadowPowerManager.getLatestWakeLock().isHeld());
        return wifiHeld;
    }

    @Test
    public void launchedActivityLoadsPluginThatHearsTheService() {
        // No call is started here: calling the static notifyState directly shows that it reaches
        // the plugin the launched activity loaded.
        CallPlugin.notifyState(true, null);
        assertEquals(List.of("state {\"ok\":true}"), events);
    }

    @Test
    public void startWithoutMicrophoneReportsErrorAndStartsNothing() {
        // Start still resolves without the permission; the refusal arrives as a "state" event with
        // ok false.
        assertNotNull(start("Main"));
        assertEquals(List.of("state {\"ok\":false,\"error\":\"приложению не разрешён микрофон\"}"), events);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startRunsServiceInForegroundWithLocksAndNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertNotNull(start("Main"));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CallService.class.getName(), className(intent));
        // The title option travels to the service as EXTRA_TITLE.
        assertEquals("Main", intent.getStringExtra(CallService.EXTRA_TITLE));

        ServiceController<CallService> service = run(intent);
        Notification n = notification(service);
        assertEquals("Идёт звонок в PririRel", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Комната «Main». Нажмите, чтобы вернуться", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("call", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Выйти", n.actions[0].title);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("call").getImportance());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.get().getForegroundServiceType());
        assertTrue(locksHeld());
        // A successful foreground start sends exactly one "state" event with ok true.
        assertEquals(List.of("state {\"ok\":true}"), events);
    }

    @Test
    public void notificationWithoutTitleOnlyAsksToReturn() {
        Notification n = notification(startCall(null));
        assertEquals("Нажмите, чтобы вернуться", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void refusedForegroundReportsErrorAndStops() {
        // The service is built with only ACTION_START, and only create() runs here, so the throw
        // can be set before startCommand.
        ServiceController<CallService> service = Robolectric.buildService(CallService.class,
                new Intent(app, CallService.class).setAction(CallService.ACTION_START)).create();
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("запрещено"));
        service.startCommand(0, 1);
        // The message of the exception that startForeground threw becomes the event's error text.
        assertEquals(List.of("state {\"ok\":false,\"error\":\"запрещено\"}"), events);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void batteryRequestOpensOnlyOnFirstStart() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start(null);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        assertEquals("package:ru.pririrel.app", ask.getDataString());
        // The "batteryAsked" flag in the "pririrel" preferences is what makes the second start
        // below open nothing.
        assertTrue(app.getSharedPreferences("pririrel", Context.MODE_PRIVATE).getBoolean("batteryAsked", false));
        start(null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void batteryRequestSkippedWhenAlreadyExempt() {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // Marking the package exempt makes start skip the request even on its first run.
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start(null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopStopsServiceAndItsDestroyReleasesLocks() {
        ServiceController<CallService> service = startCall(null);
        assertNotNull(controller.get().callPluginMethod("SmitCall", "stop", new JSObject()));
        assertEquals(CallService.class.getName(), className(shadowOf(app).getNextStoppedService()));
        // stopService alone does not destroy a Robolectric service, so destroy() is called by hand
        // to check that the locks are released.
        service.destroy();
        assertFalse(locksHeld());
    }

    @Test
    public void leaveActionSendsLeaveAndStopsService() throws Exception {
        PendingIntent leave = notification(startCall(null)).actions[0].actionIntent;
        assertTrue(shadowOf(leave).isServiceIntent());
        leave.send();
        // The leave action's start is run as a second service instance; it must emit "leave {}"
        // after the earlier ok state and then stop itself.
        ServiceController<CallService> service = run(shadowOf(app).getNextStartedService());
        assertEquals(List.of("state {\"ok\":true}", "leave {}"), events);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void leaveIsKeptUntilAListenerSubscribes() {
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The leave goes to the newest plugin, second's, which has no listener yet, so events
        // stays empty and the event is kept until one subscribes.
        run(new Intent(app, CallService.class).setAction(CallService.ACTION_LEAVE));
        assertTrue(events.isEmpty());
        listen(second);
        // addListener hands the kept event over at once, and only once.
        assertEquals(List.of("leave {}"), events);
    }

    @Test
    public void notificationTapBringsMainActivityToFront() throws Exception {
        PendingIntent open = notification(startCall(null)).contentIntent;
        // Clears activities started earlier, such as the battery request, so the next started
        // activity is the tap's.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(shadowOf(open).isActivityIntent());
        open.send();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), className(intent));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void destroyStopsServiceAndKeepsNewerPluginActive() {
        startCall(null);
        ActivityController<MainActivity> first = controller;
        // A newer activity loads its plugin before the first is destroyed. Destroying the first
        // must stop the service but leave static notifications reaching the newer plugin.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        first.destroy();
        assertEquals(CallService.class.getName(), className(shadowOf(app).getNextStoppedService()));
        // Clearing drops the first call's events, so only the event sent after destroy is
        // compared.
        events.clear();
        listen(controller.get());
        CallPlugin.notifyState(true, null);
        assertEquals(List.of("state {\"ok\":true}"), events);
    }
}
