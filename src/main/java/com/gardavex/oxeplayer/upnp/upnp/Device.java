// Placeholder: issue 8 makes this real.
package com.gardavex.oxeplayer.upnp.upnp;

public class Device {
}
