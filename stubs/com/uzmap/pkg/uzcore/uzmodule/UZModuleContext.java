// Stand-in for the APICloud engine's UZModuleContext: one call of a module method from the page,
// carrying the call's JSON parameters.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject params;

    public UZModuleContext(JSONObject params) {
        this.params = params == null ? new JSONObject() : params;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public boolean optBoolean(String name, boolean defaultValue) {
        return params.optBoolean(name, defaultValue);
    }

    public boolean isNull(String name) {
        return params.isNull(name);
    }
}
