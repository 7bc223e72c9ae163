// Stand-in for Capacitor's Android runtime, written from this app's calls: the activity that
// creates and loads the registered plugins and passes the web page's calls to them. There is no
// WebView: whoever calls callPluginMethod and Plugin.addListener plays the web page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            Plugin plugin;
            try {
                plugin = c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(c.getName(), e);
            }
            plugin.attach(this);
            plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Calls a plugin's @PluginMethod; gives the call's result, or null when it did not resolve. */
    public JSObject callPluginMethod(String pluginName, String methodName, JSObject options) {
        Plugin plugin = plugins.get(pluginName);
        PluginCall call = new PluginCall(options);
        try {
            Method m = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (m.isAnnotationPresent(PluginMethod.class)) m.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(pluginName + "." + methodName, e);
        }
        return call.getResult();
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
