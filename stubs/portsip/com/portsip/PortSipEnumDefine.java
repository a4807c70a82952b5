// Stand-in for the PortSIP SDK, which is not served by any registry.
// Holds only the members this app uses.
package com.portsip;

public final class PortSipEnumDefine {
    private PortSipEnumDefine() {
    }

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE,
        WIRED_HEADSET,
        BLUETOOTH,
        NONE
    }
}
