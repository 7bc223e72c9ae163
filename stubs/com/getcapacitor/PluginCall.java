// Stand-in for Capacitor's Android runtime, written from this app's calls: one call from the web
// page, with its options and the result that resolve() gives back.
package com.getcapacitor;

public class PluginCall {

    private final JSObject options;
    private JSObject result;

    public PluginCall(JSObject options) {
        this.options = options;
    }

    public String getString(String name, String defaultValue) {
        return options.has(name) ? options.optString(name) : defaultValue;
    }

    public void resolve() {
        result = new JSObject();
    }

    /** The resolved result, or null while the call is not resolved. */
    public JSObject getResult() {
        return result;
    }
}
