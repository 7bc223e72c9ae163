package ru.pririrel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

// Foreground-сервис звонка: держит процесс и wake-локи, пока идёт звонок.
// ACTION_START — старт, ACTION_LEAVE — нажатие «Выйти» в уведомлении,
// после которого в JS уходит событие "leave".
public class CallService extends Service {

    static final String ACTION_START = "ru.pririrel.app.CALL_START";
    static final String ACTION_LEAVE = "ru.pririrel.app.CALL_LEAVE";
    static final String EXTRA_TITLE = "title";

    private static final String CHANNEL = "call";
    /**
     * A fixed ID means every START replaces the same notification instead of adding another.
     */
    private static final int NOTIF_ID = 42;

    private PowerManager.WakeLock cpuLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the start path with a null title.
        String action = intent != null ? intent.getAction() : null;

        // нажали «Выйти» в шторке: гасим сервис и сигналим вебу.
        if (ACTION_LEAVE.equals(action)) {
            CallPlugin.notifyLeave();
            stopSelf();
            return START_NOT_STICKY;
        }

        String title = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        Notification n = buildNotification(title);

        // тип foreground-сервиса — микрофон (с API 30).
        int fgsType = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        }
        // если ОС не даёт поднять foreground-сервис — сообщаем JS и останавливаемся.
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, n, fgsType);
        } catch (Exception e) {
            CallPlugin.notifyState(false, String.valueOf(e.getMessage()));
            stopSelf();
            return START_NOT_STICKY;
        }

        holdLocks();
        // Success is reported even when holdLocks got no locks, because its failures are
        // swallowed.
        CallPlugin.notifyState(true, null);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification buildNotification(String title) {
        // на Android 8+ нужен канал; низкая важность — без звука и вибрации.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "Звонок", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Показывается, пока вы в звонке");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // PendingIntent на Android 12+ требует явный флаг mutability.
        // Берём IMMUTABLE — содержимое intent статичное.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_UPDATE_CURRENT lets a later START refresh an existing PendingIntent in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;

        // тап по самой нотификации: открыть приложение, довести его до переднего плана.
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open, piFlags);

        // экшен «Выйти»: бьёт на сам сервис (onStartCommand сведёт это к notifyLeave).
        Intent leave = new Intent(this, CallService.class).setAction(ACTION_LEAVE);
        // Request code 1 keeps this intent separate from the open intent, which uses 0.
        PendingIntent leavePi = PendingIntent.getService(this, 1, leave, piFlags);

        // For example, title "Main" gives "Комната «Main». Нажмите, чтобы вернуться"; a null or
        // empty title gives only "Нажмите, чтобы вернуться".
        String room = (title != null && !title.isEmpty()) ? "Комната «" + title + "». " : "";
        String text = room + "Нажмите, чтобы вернуться";

        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle("Идёт звонок в PririRel")
                .setContentText(text)
                .setContentIntent(openPi)
                .setOngoing(true)               // смахнуть нельзя — звонок в процессе
                .setSilent(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                // показать уведомление сразу, без отложки foreground-уведомлений на Android 12+.
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .addAction(0, "Выйти", leavePi)
                .build();
    }

    // wake-локи CPU и Wi-Fi, чтобы звонок не рвался, когда устройство засыпает.
    private void holdLocks() {
        // Any exception ends the whole block, so a failed CPU lock also skips the Wi-Fi lock.
        try {
            if (cpuLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PririRel:call");
                // The lock is not reference-counted, so repeated START commands do not stack
                // acquisitions, and one release in onDestroy frees it.
                cpuLock.setReferenceCounted(false);
            }
            // страховочный таймаут: если onDestroy не отработает, лок всё равно
            // отпустится сам спустя 6 часов — не будет вечно будить CPU.
            cpuLock.acquire(6 * 60 * 60 * 1000L);

            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Low-latency mode exists from API 29; older devices get high-performance mode.
                int mode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = wm.createWifiLock(mode, "PririRel:call");
                // The lock is not reference-counted, so a repeated acquire needs only the single
                // release in onDestroy.
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        } catch (Exception ignored) {
            // нет wake-локов — работаем на одном foreground-сервисе.
        }
    }

    @Override
    public void onDestroy() {
        try {
            // The isHeld check guards the release, because the timed CPU lock may already have
            // released itself or may never have been taken.
            if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        } catch (Exception ignored) {}
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {}
        super.onDestroy();
    }
}
