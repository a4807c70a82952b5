// Stand-in for the PortSIP SDK, which is not served by any registry.
// Holds only the members this app calls. It does no networking and no media.
package com.portsip;

import android.content.Context;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Keeps only the listener, the last audio device set and a session counter; most other methods do
 * nothing and return 0, and the listener is never called, so no SDK event reaches the app.
 */
public class PortSipSdk {
    /** The code the app treats as a wrong licence key. */
    private static final int WRONG_LICENSE_KEY = -60086;

    private OnPortSIPEvent listener;
    private PortSipEnumDefine.AudioDevice audioDevice;
    private long lastSessionId;

    public PortSipSdk() {
    }

    public void CreateCallManager(Context context) {
    }

    public void DeleteCallManager() {
    }

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    public int initialize(int transport, String localIp, int localSipPort, int logLevel,
                          String logFilePath, int maxLines, String agent,
                          int audioDeviceLayer, int videoDeviceLayer,
                          String tlsCertificatesRootPath, String tlsCipherList,
                          boolean verifyTlsCertificate, String dnsServers) {
        return 0;
    }

    /** Always reports a wrong key: there is no licence for a stand-in. */
    public int setLicenseKey(String key) {
        return WRONG_LICENSE_KEY;
    }

    public String getVersion() {
        return "stand-in 0";
    }

    public int setUser(String userName, String displayName, String authName, String password,
                       String userDomain, String sipServer, int sipServerPort,
                       String stunServer, int stunServerPort,
                       String outboundServer, int outboundServerPort) {
        return 0;
    }

    public int enableAudioManager(boolean enable) {
        return 0;
    }

    /**
     * Gives only the device last passed to setAudioDevice, or an empty set before any, not the
     * devices present.
     */
    public Set<PortSipEnumDefine.AudioDevice> getAudioDevices() {
        if (audioDevice == null) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(EnumSet.of(audioDevice));
    }

    public int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        this.audioDevice = device;
        return 0;
    }

    public int setVideoDeviceId(int deviceId) {
        return 0;
    }

    public int setSrtpPolicy(int policy) {
        return 0;
    }

    public int setRtpKeepAlive(boolean enable, int payloadType, int interval) {
        return 0;
    }

    public void clearAudioCodec() {
    }

    public int addAudioCodec(int codecType) {
        return 0;
    }

    public void clearVideoCodec() {
    }

    public int addVideoCodec(int codecType) {
        return 0;
    }

    public int setVideoNackStatus(boolean enable) {
        return 0;
    }

    public int enableAEC(boolean enable) {
        return 0;
    }

    public int enableAGC(boolean enable) {
        return 0;
    }

    public int enableCNG(boolean enable) {
        return 0;
    }

    public int enableVAD(boolean enable) {
        return 0;
    }

    public int enableANS(boolean enable) {
        return 0;
    }

    public int enableReliableProvisional(boolean enable) {
        return 0;
    }

    public int setVideoResolution(int width, int height) {
        return 0;
    }

    public int enable3GppTags(boolean enable) {
        return 0;
    }

    public int setInstanceId(String instanceId) {
        return 0;
    }

    public int registerServer(int expires, int retryTimes) {
        return 0;
    }

    public int unRegisterServer() {
        return 0;
    }

    /** Returns a new session id from a counter; nothing is dialled. */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        lastSessionId++;
        return lastSessionId;
    }

    public int hangUp(long sessionId) {
        return 0;
    }
}
