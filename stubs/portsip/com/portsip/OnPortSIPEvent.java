// Stand-in for the PortSIP SDK, which is not served by any registry.
// Declares only the callbacks this app overrides. The app's two services were written
// against two different SDK versions, so both forms of the changed callbacks are here.
// Every method has an empty default body, so each service overrides only its own set.
package com.portsip;

import java.util.Set;

/**
 * Event callbacks registered through PortSipSdk.setOnPortSIPEvent; the PortSipSdk stub stores that
 * listener but never calls any of these methods, whereas the real SDK delivers its registration,
 * call, message and media events through them.
 */
public interface OnPortSIPEvent {
    default void onRegisterSuccess(String statusText, int statusCode, String sipMessage) {
    }

    default void onRegisterFailure(String statusText, int statusCode, String sipMessage) {
    }

    default void onInviteIncoming(long sessionId, String callerDisplayName, String caller,
                                  String calleeDisplayName, String callee,
                                  String audioCodecNames, String videoCodecNames,
                                  boolean existsAudio, boolean existsVideo, String sipMessage) {
    }

    default void onInviteTrying(long sessionId) {
    }

    default void onInviteSessionProgress(long sessionId, String audioCodecNames,
                                         String videoCodecNames, boolean existsEarlyMedia,
                                         boolean existsAudio, boolean existsVideo,
                                         String sipMessage) {
    }

    default void onInviteRinging(long sessionId, String statusText, int statusCode,
                                 String sipMessage) {
    }

    default void onInviteAnswered(long sessionId, String callerDisplayName, String caller,
                                  String calleeDisplayName, String callee,
                                  String audioCodecNames, String videoCodecNames,
                                  boolean existsAudio, boolean existsVideo, String sipMessage) {
    }

    default void onInviteFailure(long sessionId, String reason, int code, String sipMessage) {
    }

    /** Form overridden by PortSIPService. */
    default void onInviteUpdated(long sessionId, String audioCodecNames, String videoCodecNames,
                                 String screenCodecNames, boolean existsAudio,
                                 boolean existsVideo, boolean existsScreen, String sipMessage) {
    }

    /** Form overridden by SIPService. */
    default void onInviteUpdated(long sessionId, String audioCodecNames, String videoCodecNames,
                                 boolean existsAudio, boolean existsVideo, String sipMessage) {
    }

    default void onInviteConnected(long sessionId) {
    }

    default void onInviteBeginingForward(String forwardTo) {
    }

    /** Form overridden by PortSIPService. */
    default void onInviteClosed(long sessionId, String sipMessage) {
    }

    /** Form overridden by SIPService. */
    default void onInviteClosed(long sessionId) {
    }

    default void onDialogStateUpdated(String first, String second, String third, String fourth) {
    }

    default void onRemoteHold(long sessionId) {
    }

    default void onRemoteUnHold(long sessionId, String audioCodecNames, String videoCodecNames,
                                boolean existsAudio, boolean existsVideo) {
    }

    default void onReceivedRefer(long sessionId, long referId, String to, String from,
                                 String referSipMessage) {
    }

    default void onReferAccepted(long referId) {
    }

    default void onReferRejected(long referId, String reason, int code) {
    }

    default void onTransferTrying(long sessionId) {
    }

    default void onTransferRinging(long sessionId) {
    }

    default void onACTVTransferSuccess(long sessionId) {
    }

    default void onACTVTransferFailure(long sessionId, String reason, int code) {
    }

    default void onReceivedSignaling(long sessionId, String message) {
    }

    default void onSendingSignaling(long sessionId, String message) {
    }

    default void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount,
                                       int urgentOldMessageCount, int newMessageCount,
                                       int oldMessageCount) {
    }

    default void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount,
                                     int urgentOldMessageCount, int newMessageCount,
                                     int oldMessageCount) {
    }

    default void onRecvDtmfTone(long sessionId, int tone) {
    }

    default void onRecvOptions(String optionsMessage) {
    }

    default void onRecvInfo(String infoMessage) {
    }

    default void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage,
                                            byte[] messageData, int messageDataLength) {
    }

    default void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from,
                                         String subject) {
    }

    default void onPresenceOnline(String fromDisplayName, String from, String statusText) {
    }

    default void onPresenceOffline(String fromDisplayName, String from) {
    }

    default void onRecvMessage(long sessionId, String mimeType, String subMimeType,
                               byte[] messageData, int messageDataLength) {
    }

    default void onRecvOutOfDialogMessage(String fromDisplayName, String from,
                                          String toDisplayName, String to, String mimeType,
                                          String subMimeType, byte[] messageData,
                                          int messageDataLength, String sipMessage) {
    }

    /** Form overridden by PortSIPService. */
    default void onSendMessageSuccess(long sessionId, long messageId, String sipMessage) {
    }

    /** Form overridden by SIPService. */
    default void onSendMessageSuccess(long sessionId, long messageId) {
    }

    /** Form overridden by PortSIPService. */
    default void onSendMessageFailure(long sessionId, long messageId, String reason, int code,
                                      String sipMessage) {
    }

    /** Form overridden by SIPService. */
    default void onSendMessageFailure(long sessionId, long messageId, String reason, int code) {
    }

    /** Form overridden by PortSIPService. */
    default void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName,
                                                 String from, String toDisplayName, String to,
                                                 String sipMessage) {
    }

    /** Form overridden by SIPService. */
    default void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName,
                                                 String from, String toDisplayName, String to) {
    }

    /** Form overridden by PortSIPService. */
    default void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName,
                                                 String from, String toDisplayName, String to,
                                                 String reason, int code, String sipMessage) {
    }

    /** Form overridden by SIPService. */
    default void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName,
                                                 String from, String toDisplayName, String to,
                                                 String reason, int code) {
    }

    default void onSubscriptionFailure(long subscribeId, int statusCode) {
    }

    default void onSubscriptionTerminated(long subscribeId) {
    }

    default void onPlayAudioFileFinished(long sessionId, String fileName) {
    }

    default void onPlayVideoFileFinished(long sessionId) {
    }

    /** Overridden by PortSIPService only. */
    default void onAudioDeviceChanged(PortSipEnumDefine.AudioDevice device,
                                      Set<PortSipEnumDefine.AudioDevice> devices) {
    }

    /** Overridden by PortSIPService only. */
    default void onRTPPacketCallback(long sessionId, int mediaType, int direction,
                                     byte[] rtpPacket, int packetSize) {
    }

    /** Overridden by SIPService only. */
    default void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket,
                                     int packetSize) {
    }

    /** Overridden by SIPService only. */
    default void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] rtpPacket,
                                    int packetSize) {
    }

    default void onAudioRawCallback(long sessionId, int callbackType, byte[] data,
                                    int dataLength, int samplingFreqHz) {
    }

    default void onVideoRawCallback(long sessionId, int callbackType, int width, int height,
                                    byte[] data, int dataLength) {
    }
}
