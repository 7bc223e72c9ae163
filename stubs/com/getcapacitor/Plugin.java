// Stand-in for Capacitor's Android runtime, written from this app's calls: the base of a plugin,
// with its context and activity, and the events it sends to the web page's listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {

    private Activity activity;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    void attach(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<Consumer<JSObject>> list = listeners.get(eventName);
        if (list == null || list.isEmpty()) {
            if (retainUntilConsumed) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
            return;
        }
        for (Consumer<JSObject> listener : new ArrayList<>(list)) listener.accept(data);
    }

    /** The web page subscribes to an event; events kept for it are handed over at once. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) kept.forEach(listener);
    }
}
