package com.gardavex.oxeplayer.upnp.upnp;

import org.json.JSONObject;

/** A UPnP renderer that the search found: its id (the UDN) and its friendly name. */
public class Device {
    private final String id, name;

    /** From a device of CastScreenNative's device list. */
    public Device(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name", "DLNA");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
