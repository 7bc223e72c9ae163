package ru.pririrel.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Плагин для сервиса звонка: start/stop поднимают и гасят CallService,
// события "state" и "leave" уходят в JS.
@CapacitorPlugin(name = "SmitCall")
public class CallPlugin extends Plugin {

    // один плагин на приложение — статический указатель, чтобы сервис мог
    // дёрнуть событие "leave" из нотификации.
    private static CallPlugin active;

    /**
     * Each load replaces the static pointer, so events from the service always go to the most
     * recently loaded plugin.
     */
    @Override
    public void load() {
        active = this;
    }

    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getContext();

        // нет разрешения на микрофон — сервис не стартуем, сообщаем JS об ошибке.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // The error goes out through the "state" event and the call still resolves, so JS
            // learns the outcome only from that event, never from a rejection.
            notifyState(false, "приложению не разрешён микрофон");
            call.resolve();
            return;
        }

        // A missing title becomes an empty string, which leaves the room prefix out of the
        // notification text.
        Intent i = new Intent(ctx, CallService.class)
                .setAction(CallService.ACTION_START)
                .putExtra(CallService.EXTRA_TITLE, call.getString("title", ""));
        try {
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            // ОС не подняла foreground-сервис — сигналим JS.
            notifyState(false, String.valueOf(e.getMessage()));
        }
        // просим игнор оптимизаций батареи; askBatteryOnce не повторяет диалог.
        askBatteryOnce();
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        getContext().stopService(new Intent(getContext(), CallService.class));
        call.resolve();
    }

    // один раз (флаг в SharedPreferences) просим ignoreBatteryOptimizations —
    // не навязываем диалог на каждом входе в звонок.
    private void askBatteryOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Context ctx = getContext();
        SharedPreferences sp = ctx.getSharedPreferences("pririrel", Context.MODE_PRIVATE);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // An app that is already exempt returns before the flag is set, so the request can still
        // come later if the exemption is revoked.
        if (pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return;
        if (sp.getBoolean("batteryAsked", false)) return;
        // The flag is written before the dialog is tried, so a failed or dismissed request is not
        // shown again either.
        sp.edit().putBoolean("batteryAsked", true).apply();
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.getPackageName()));
            getActivity().startActivity(i);
        } catch (Exception ignored) {
            // такого окна может не быть — обойдёмся без него.
        }
    }

    // сервис вызывает из нотификации при «Выйти».
    static void notifyLeave() {
        CallPlugin p = active;
        // Retained events wait for a listener, so a "leave" sent while JS has none attached is
        // delivered once one subscribes.
        if (p != null) p.notifyListeners("leave", new JSObject(), true);
    }

    // итог старта сервиса: ok или текст ошибки.
    static void notifyState(boolean ok, String error) {
        CallPlugin p = active;
        if (p == null) return;
        JSObject o = new JSObject();
        o.put("ok", ok);
        if (error != null) o.put("error", error);
        p.notifyListeners("state", o, true);
    }

    @Override
    protected void handleOnDestroy() {
        // приложение ушло — сервис больше не нужен.
        getContext().stopService(new Intent(getContext(), CallService.class));
        // Clears the pointer only if it still refers to this instance, so a newer plugin keeps
        // receiving events.
        if (active == this) active = null;
    }
}
