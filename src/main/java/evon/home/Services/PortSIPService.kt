/*
 * Places one outgoing SIP call through the PortSIP SDK when the service is started with a "callee"
 * extra, shows an ongoing call notification, and reports progress to listeners held in static
 * lists. onStartCommand calls makeCall, which shows the notification and runs initialize.
 * initialize creates the call manager, checks the license, sets the user and media options, and
 * registers. makeCall then dials and keeps the returned session id. SDK callbacks update the
 * notification and status. The closing callbacks and onDestroy funnel into endCall, which uses
 * sessionId as a once-only guard before hanging up, notifying CallEnded, running uninitialize and
 * stopping the service.
 */
package evon.home.Services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.text.TextUtils
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.portsip.OnPortSIPEvent
import com.portsip.PortSipEnumDefine
import com.portsip.PortSipSdk
import evon.home.R
import evon.home.helpers.PasswordManager
import evon.home.helpers.trace
import java.util.UUID

class PortSIPService : Service(), OnPortSIPEvent {

    /**
     * Each service object has one SDK instance. initialize deletes and recreates its call manager,
     * so every attempt starts from a fresh manager.
     */
    private val portSIPSDK = PortSipSdk()
    /**
     * This is non-null only between a successful call() in makeCall and the first endCall. endCall
     * clears it to make teardown happen once.
     */
    private var sessionId: Long? = null
    /**
     * The builder is made on the first showCallingNotification and reused after that, so later
     * calls only change its content text.
     */
    private var mBuilder: NotificationCompat.Builder? = null
    private lateinit var notificationManager: NotificationManager
    /**
     * This holds the id of the notification now shown, or null. updateNotificationText and
     * hideCallingNotification do nothing while it is null.
     */
    private var currentNotificationId: Int? = null
    /**
     * This name replaces the literal "$0" in the calling and connected texts. It is the display
     * name when one is given, otherwise the number.
     */
    private var currentCallee: String? = null
    private var isInitialized: Boolean = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The lateinit field is set on every start, before makeCall reaches the notification
        // helpers that read it.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both extras are optional. A start with no "callee", as from the notification's end
        // action, is handled as a request to end.
        val callee = intent?.getStringExtra("callee")
        val calleeDisplayname = intent?.getStringExtra("calleeDisplayname")

        // start call if callee set
        if (callee == null || !makeCall(callee, calleeDisplayname)) {
            // Reached when there is no callee or makeCall failed. Because of the short-circuit,
            // makeCall runs only when a callee is present.
            hideCallingNotification()
            // A live call is reported by endCall in onDestroy, so listeners hear of it only once.
            if (sessionId == null) triggerCallEnded()
            // stopSelf leads to onDestroy, which hangs up a live session through endCall.
            stopSelf()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The service can't be bound. Clients start it with intents and follow it through the
     * companion callback lists.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        endCall()
        // Without a call endCall returns early, so a call manager left by a failed setup goes here.
        portSIPSDK.DeleteCallManager()
        // This drops every CallEnded listener once teardown has fired them. StatusUpdated is left
        // as it is.
        CallEnded = arrayListOf()

        super.onDestroy()
    }

    /**
     * initialize returns true only when every setup step succeeded and registration was requested.
     * Each failure path reports ERROR with a message and returns false. It calls itself with the
     * next port when the local port is taken.
     */
    private fun initialize(localSipPort: Int = 5060): Boolean {
        triggerStatusUpdated(SIPState.INITIALIZING)

        // The delete comes before the create so that a manager left by an earlier try is released
        // first, whether from makeCall's second attempt or from a port retry.
        portSIPSDK.DeleteCallManager()
        portSIPSDK.CreateCallManager(this)
        portSIPSDK.setOnPortSIPEvent(this)

        // initialize
        val result = portSIPSDK.initialize(
                0,
                "0.0.0.0",
                localSipPort,
                -1,
                getExternalFilesDir(null)?.absolutePath,
                8,
                "PortSIP SDK for Android", 0, 0, "", "",
                false, null
        )

        // Any non-zero result counts as failure; the code is only logged.
        if (result != 0) {
            trace.error("SIP", "Initialization failed with code " + result + "!")
            triggerStatusUpdated(SIPState.ERROR, getText(R.string.sip_registration_failed))
            return false
        }

        // setup license
        val licenseKey = "YOUR_PORTSIP_LICENSE_KEY"
        // Only the first and third listed codes end setup and stop the service. The middle code
        // only logs a warning. Any other result, 0 included, lets setup go on.
        when (portSIPSDK.setLicenseKey(licenseKey)) {
            -60086 -> {
                trace.error("SIP", "Wrong license key detected!")
                triggerStatusUpdated(SIPState.ERROR, getText(R.string.sip_wrong_license_key))
                stopSelf()
                return false
            }

            -60087 -> {
                trace.warn("SIP", "Trial version detected!")
            }

            -60091 -> {
                trace.error("SIP", "Expired trial version detected!")
                triggerStatusUpdated(SIPState.ERROR, getText(R.string.sip_expired_trial))
                stopSelf()
                return false
            }
        }

        // print version info
        trace.info("SIP", "Port SIP Version: " + portSIPSDK.getVersion())

        // setup user
        val user = PasswordManager(this).GetSIPAccount()
        // A missing account ends setup before setUser, and the port retry below does not apply to
        // it.
        if (user == null) {
            trace.error("SIP", "No user set!")
            triggerStatusUpdated(SIPState.ERROR, getString(R.string.sip_no_user_set))
            return false
        }
        // Arguments follow the SDK's positional order shown beside each one, and localSipPort is
        // passed as the last argument.
        val userResult = portSIPSDK.setUser(
            user.username,      // user/phone number              userName
            "evon Smart Home",  // 显示名                        displayName
            user.authName,      // auth name                      authName,
            user.password,      // password                       password
            user.userdomain,    // user domain                    userDomain
            user.server,        // SIP server                     SIPServer
            user.port,          // SIP server port                SIPServerPort
            "",                 // STUN server                    STUNServer
            3748,               // STUN port                      STUNServerPort
            "",                 // Outbound proxy server          outboundServer
            localSipPort        // Outbound proxy port            outboundServerPort
        );
        // The retry walks the port upward. If 5060 returns this code, the next try uses 5061, then
        // 5062, then 5063. A failure on 5063 takes the error branch, so at most four ports are
        // tried per initialize.
        if (userResult == -60098 && localSipPort <= 5062) {
            // local port in use, retry on next port
            trace.warn("SIP", "Set user failed with code " + userResult + " on port " + localSipPort + " retry with " + (localSipPort + 1) + "!")
            return initialize(localSipPort + 1)
        } else if (userResult == -60098) {
            trace.error("SIP", "Set user failed with code " + userResult + " on port " + localSipPort + "!")
            triggerStatusUpdated(SIPState.ERROR, getText(R.string.sip_set_user_failed))
            return false
        } else if (userResult != 0) {
            // Any other non-zero setUser result fails at once, without a port retry.
            trace.error("SIP", "Set user failed with code " + userResult + "!")
            triggerStatusUpdated(SIPState.ERROR, getText(R.string.sip_set_user_failed))
            return false
        }

        // configuring

        // sound
        portSIPSDK.enableAudioManager(true);
        val audioDeviceResult = portSIPSDK.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);
        // A speaker failure is only logged, and setup goes on with the SDK's current audio device.
        if (audioDeviceResult != 0) {
            trace.error("SIP", "Use speaker failed with code " + audioDeviceResult)
        }
        portSIPSDK.setVideoDeviceId(1);
        portSIPSDK.setSrtpPolicy(0);
        portSIPSDK.setRtpKeepAlive(false, 126, 10000);
        // Clearing first makes the audio codec list exactly the four added below, in this order,
        // each time initialize runs.
        portSIPSDK.clearAudioCodec();
        portSIPSDK.addAudioCodec(8)
        portSIPSDK.addAudioCodec(0);
        portSIPSDK.addAudioCodec(18);
        portSIPSDK.addAudioCodec(3);
        // The video list is rebuilt the same way: cleared, then these three in order.
        portSIPSDK.clearVideoCodec();
        portSIPSDK.addVideoCodec(125);
        portSIPSDK.addVideoCodec(120);
        portSIPSDK.addVideoCodec(122);
        portSIPSDK.setVideoNackStatus(true);
        portSIPSDK.enableAEC(true);
        portSIPSDK.enableAGC(true);
        portSIPSDK.enableCNG(true);
        portSIPSDK.enableVAD(true);
        portSIPSDK.enableANS(false);
        portSIPSDK.enableReliableProvisional(false);

        // video
        portSIPSDK.setVideoResolution(352,288);

        portSIPSDK.enable3GppTags(false);

        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing key and an empty value are both empty to isEmpty. Either way a new random UUID
        // is stored under "instanceid" and then reused by every later setup.
        var instanceId = sp.getString("instanceid", "")
        if (TextUtils.isEmpty(instanceId)) {
            // Make a Random of instanceId
            instanceId = UUID.randomUUID().toString();
            val edit = sp.edit();
            edit.putString("instanceid", instanceId);
            edit.apply();
        }
        // The same stored id is passed on every initialize, so registrations from this install
        // share it.
        portSIPSDK.setInstanceId(instanceId);

        isInitialized = true

        // INITIALIZED is sent before registration is requested. Its outcome arrives later through
        // onRegisterSuccess or onRegisterFailure.
        triggerStatusUpdated(SIPState.INITIALIZED)

        // set as online
        portSIPSDK.registerServer(90, 0)

        // true means setup finished and registration was requested, not that the server accepted
        // it.
        return true
    }

    /**
     * This neither hangs up nor clears sessionId. It is used directly only where no session
     * exists, and through endCall otherwise.
     */
    private fun uninitialize() {
        portSIPSDK.unRegisterServer()
        portSIPSDK.DeleteCallManager()

        // Listeners get ENDED before the notification is removed.
        triggerStatusUpdated(SIPState.ENDED)
        hideCallingNotification()
    }

    /**
     * The notification goes up before initialization, so the user sees the registration text
     * during setup. Any earlier notification is cancelled first, and each call gets a new id.
     */
    private fun makeCall(callee: String, calleeDisplayname: String?): Boolean {
        if (currentNotificationId != null) {
            hideCallingNotification()
        }
        showCallingNotification()

        // retry once if initialization failed
        if (!initialize(5060) && !initialize(5060)) {
            // Both attempts start again at 5060 with their own port retries. One makeCall can
            // therefore run initialize up to eight times.
            return false
        }

        // With callee "101" and display name "Door", "Door" is shown. With an empty or null
        // display name, "101" is shown.
        currentCallee = if (calleeDisplayname != null && calleeDisplayname != "") calleeDisplayname else callee
        // The placeholder is the literal two characters "$0", since a dollar sign before a digit
        // is not a Kotlin string template.
        val text = getText(R.string.sip_calling).toString().replace("$0", currentCallee!!)
        updateNotificationText(text)
        triggerStatusUpdated(SIPState.CALLING, text)

        // A negative result is the SDK's error code, not a session.
        val callResult = portSIPSDK.call(callee, true, false)
        if (callResult < 0) {
            trace.error("SIP", "Call failed with code " + callResult + "!")
            triggerStatusUpdated(SIPState.ERROR, getText(R.string.sip_call_failed))
            // uninitialize is used instead of endCall because no session has been stored yet, and
            // endCall would return at once.
            uninitialize()
            return false
        }
        // Only a non-negative result is stored, and only from then on do endCall and onDestroy
        // hang up.
        sessionId = callResult

        return true
    }

    private fun endCall() {
        // The local copy lets the null check smart-cast. Clearing the field before the callbacks
        // makes any later endCall, from onRemoteHold, onInviteClosed, onInviteFailure,
        // onRegisterFailure or onDestroy, return early.
        // Hangup, CallEnded and teardown therefore happen at most once per call.
        val sessionId = sessionId
        if (sessionId === null) return

        // The hangup runs on the manager before uninitialize deletes it.
        portSIPSDK.hangUp(sessionId);
        this.sessionId = null

        // CallEnded listeners run before the ENDED status that uninitialize sends.
        triggerCallEnded()
        uninitialize()
        // The onDestroy that follows finds sessionId null, so its endCall does nothing.
        stopSelf()
    }

    private fun triggerCallEnded() {
        // Each listener runs in the order it was added, and its return value is ignored.
        for (callback in CallEnded) {
            callback()
        }
    }

    private fun triggerStatusUpdated(status: SIPState, statusText: CharSequence? = null) {
        for (callback in StatusUpdated) {
            // Text given as a CharSequence from getText reaches listeners as a plain String. A
            // null text stays null.
            callback(status, statusText?.toString())
        }
    }

    private fun showCallingNotification() {
        // The channel is created on every show. Creating a channel with an id that already exists
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = getString(R.string.notification_channel_sip)
            val importance: Int = NotificationManager.IMPORTANCE_HIGH
            val channel: NotificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_SIP, name, importance)
            channel.description = getString(R.string.notification_channel_sip_description)
            channel.setShowBadge(false)
            // Add the channel
            notificationManager.createNotificationChannel(channel)
        }
        if (mBuilder == null) {
            // Tapping the end action starts this service again with no extras. onStartCommand then
            // finds no callee, cancels the notification and stops the service. onDestroy then
            // hangs up and fires CallEnded.
            val endIntent: PendingIntent = PendingIntent.getService(
                this, 0,
                Intent(this, PortSIPService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            // noop full screen intent to get incomming call window
            val contentIntent = Intent()
            // The activity intent has no target and no flags. It is attached only as the
            // full-screen intent.
            val contentPendingIntent: PendingIntent = PendingIntent.getActivity(
                this, 0, contentIntent,
                0
            )

            mBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SIP)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setContentTitle(getString(R.string.sip_notification_title))
                .setContentText(getText(R.string.sip_registration))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .addAction(R.drawable.ic_cloud, getText(R.string.sip_end), endIntent)
                .setFullScreenIntent(contentPendingIntent, true);
        } else {
            // The reused builder keeps its action and settings; only the text goes back to the
            // registration message.
            updateNotificationText(getText(R.string.sip_registration).toString())
        }

        // remember current notify id
        currentNotificationId = notificationId++

        // show notification
        notificationManager.notify(currentNotificationId!!, mBuilder!!.build())
    }

    private fun updateNotificationText(text: String) {
        // Nothing happens until a notification is shown. Notifying again with the same id replaces
        // the visible notification.
        if (mBuilder != null && currentNotificationId != null) {
            mBuilder!!.setContentText(text)
            notificationManager.notify(currentNotificationId!!, mBuilder!!.build())
        }
    }

    private fun hideCallingNotification() {
        if (currentNotificationId == null) {
            return
        }

        // After the cancel, the id is cleared so repeat calls return early and text updates stop
        // until the next show.
        notificationManager.cancel(currentNotificationId!!)
        currentNotificationId = null
    }

    /**
     * Success is shown only as a toast and is not sent to StatusUpdated. The call itself is placed
     * by makeCall without waiting for this callback.
     */
    override fun onRegisterSuccess(statusText: String?, statusCode: Int, sipMessage: String?) {
        trace.info("SIP", "onRegisterSuccess $statusText")

        // show success message on screen
        Toast.makeText(this, getText(R.string.sip_registration_succeded), Toast.LENGTH_LONG).show()
    }

    override fun onRegisterFailure(statusText: String?, statusCode: Int, sipMessage: String?) {
        trace.error("SIP", "onRegisterFailure $statusText")
        triggerStatusUpdated(SIPState.ERROR, getText(R.string.sip_registration_failed))
        // With no live session, endCall returns at once, so only the ERROR status comes out of
        // this callback.
        endCall()
    }

    override fun onInviteRinging(
        sessionId: Long,
        statusText: String?,
        statusCode: Int,
        sipMessage: String?
    ) {
        // Ringing is only logged, and the notification keeps its calling text.
        trace.info("SIP", "onInviteRinging $sessionId $statusText $statusCode $sipMessage")
    }

    override fun onInviteTrying(sessionId: Long) {
        trace.info("SIP", "onInviteTrying $sessionId")
    }

    override fun onInviteAnswered(
        sessionId: Long,
        callerDisplayName: String?,
        caller: String?,
        calleeDisplayName: String?,
        callee: String?,
        audioCodecNames: String?,
        videoCodecNames: String?,
        existsAudio: Boolean,
        existsVideo: Boolean,
        sipMessage: String?
    ) {
        // Answering is only logged; status and notification change later, in onInviteConnected.
        trace.info("SIP", "onInviteAnswered $sessionId")
    }

    /**
     * The connected text and CONNECTED status replace the calling state. If currentCallee is null,
     * the "$0" placeholder stays in the text.
     */
    override fun onInviteConnected(sessionId: Long) {
        trace.info("SIP", "OnInviteConnected $sessionId")

        var text: String = getText(R.string.sip_connected_to).toString()
        if (currentCallee != null) {
            text = text.replace("$0", currentCallee!!)
        }
        updateNotificationText(text)
        triggerStatusUpdated(SIPState.CONNECTED, text)
    }

    override fun onInviteFailure(sessionId: Long, reason: String?, code: Int, sipMessage: String?) {
        trace.error("SIP", "onInviteFailure $sessionId $reason $code $sipMessage")
        triggerStatusUpdated(SIPState.ERROR, getText(R.string.sip_call_failed))

        // endCall tears down a call with a session; without one, uninitialize does it here.
        if (this.sessionId != null) endCall() else uninitialize()
    }

    override fun onInviteClosed(sessionId: Long, sipMessage: String?) {
        trace.info("SIP", "onInviteClosed $sessionId, $sipMessage")
        // The closed session's id is not compared with the stored one; any close ends the current
        // call through endCall.
        endCall()
    }

    override fun onInviteUpdated(
        sessionId: Long,
        audioCodecNames: String?,
        videoCodecNames: String?,
        screenCodecNames: String?,
        existsAudio: Boolean,
        existsVideo: Boolean,
        existsScreen: Boolean,
        sipMessage: String?
    ) {
        // Media changes are logged only and alter no state.
        trace.info(
            "SIP",
            "onInviteUpdated $sessionId, $audioCodecNames, $videoCodecNames, $screenCodecNames, $existsAudio, $existsVideo, $existsScreen, $sipMessage"
        )
    }

    override fun onRemoteHold(sessionId: Long) {
        trace.warn("SIP", "onRemoteHold $sessionId")
        // A remote hold is treated as the end of the call.
        endCall()
    }

    override fun onRemoteUnHold(
        sessionId: Long,
        audioCodecNames: String?,
        videoCodecNames: String?,
        existsAudio: Boolean,
        existsVideo: Boolean
    ) {
        // Unhold is only logged, and no state is restored.
        trace.info("SIP", "onRemoteUnHold $sessionId")
    }

    /**
     * Each callback from here to the end of the class only logs; none changes state, status or
     * notification.
     */
    override fun onInviteBeginingForward(forwardTo: String?) {
        trace.info("SIP", "onInviteBeginingForward $forwardTo")
    }

    override fun onInviteIncoming(
        sessionId: Long,
        callerDisplayName: String?,
        caller: String?,
        calleeDisplayName: String?,
        callee: String?,
        audioCodecNames: String?,
        videoCodecNames: String?,
        existsAudio: Boolean,
        existsVideo: Boolean,
        sipMessage: String?
    ) {
        // Incoming calls are logged only; they are neither answered nor rejected here.
        trace.info("SIP", "onInviteIncoming $sessionId")
    }

    override fun onDialogStateUpdated(
        remoteUri: String?,
        localUri: String?,
        callId: String?,
        dialogState: String?
    ) {
        trace.info("SIP", "onDialogStateUpdated $remoteUri")
    }

    override fun onInviteSessionProgress(
        sessionId: Long,
        audioCodecNames: String?,
        videoCodecNames: String?,
        existsEarlyMedia: Boolean,
        existsAudio: Boolean,
        existsVideo: Boolean,
        sipMessage: String?
    ) {
        trace.info("SIP", "onInviteSessionProgress $sessionId")
    }

    override fun onRecvMessage(
        sessionId: Long,
        mimeType: String?,
        subMimeType: String?,
        messageData: ByteArray?,
        messageDataLength: Int
    ) {
        // Only the session id is logged; the message bytes are not read.
        trace.info("SIP", "onRecvMessage $sessionId")
    }

    override fun onPresenceOffline(fromDisplayName: String?, from: String?) {
        trace.info("SIP", "onPresenceOffline $fromDisplayName")
    }

    override fun onRecvOutOfDialogMessage(
        fromDisplayName: String?,
        from: String?,
        toDisplayName: String?,
        to: String?,
        mimeType: String?,
        subMimeType: String?,
        messageData: ByteArray?,
        messageDataLength: Int,
        sipMessage: String?
    ) {
        trace.info("SIP", "onRecvOutOfDialogMessage $fromDisplayName")
    }

    override fun onSendMessageSuccess(sessionId: Long, messageId: Long, sipMessage: String?) {
        trace.info("SIP", "onSendMessageSuccess $sessionId $messageId $sipMessage")
    }

    override fun onSendMessageFailure(
        sessionId: Long,
        messageId: Long,
        reason: String?,
        code: Int,
        sipMessage: String?
    ) {
        trace.error("SIP", "onSendMessageFailure $sessionId $messageId $reason $code $sipMessage")
    }

    override fun onSendOutOfDialogMessageSuccess(
        messageId: Long,
        fromDisplayName: String?,
        from: String?,
        toDisplayName: String?,
        to: String?,
        sipMessage: String?
    ) {
        trace.info(
            "SIP",
            "onSendOutOfDialogMessageSuccess $messageId $fromDisplayName $from $toDisplayName $to $sipMessage"
        )
    }

    override fun onSendOutOfDialogMessageFailure(
        messageId: Long,
        fromDisplayName: String?,
        from: String?,
        toDisplayName: String?,
        to: String?,
        reason: String?,
        code: Int,
        sipMessage: String?
    ) {
        trace.error(
            "SIP",
            "onSendOutOfDialogMessageFailure $messageId $fromDisplayName $from $toDisplayName $to $reason $code $sipMessage"
        )
    }

    override fun onPresenceOnline(
        fromDisplayName: String?,
        from: String?,
        statusText: String?
    ) {
        trace.info("SIP", "onPresenceOnline $fromDisplayName")
    }

    override fun onSubscriptionFailure(subscribeId: Long, statusCode: Int) {
        trace.error("SIP", "onSubscriptionFailure $subscribeId")
    }

    override fun onPresenceRecvSubscribe(
        subscribeId: Long,
        fromDisplayName: String?,
        from: String?,
        subject: String?
    ) {
        trace.info("SIP", "onPresenceRecvSubscribe $subscribeId")
    }

    override fun onSubscriptionTerminated(subscribeId: Long) {
        trace.error("SIP", "onSubscriptionTerminated $subscribeId")
    }

    override fun onRecvOptions(optionsMessage: String?) {
        trace.info("SIP", "onRecvOptions $optionsMessage")
    }

    override fun onRecvInfo(infoMessage: String?) {
        trace.info("SIP", "onRecvInfo $infoMessage")
    }

    override fun onRecvNotifyOfSubscription(
        subscribeId: Long,
        notifyMessage: String?,
        messageData: ByteArray?,
        messageDataLength: Int
    ) {
        trace.info("SIP", "onRecvNotifyOfSubscription $subscribeId")
    }

    override fun onTransferTrying(sessionId: Long) {
        trace.info("SIP", "onTransferTrying $sessionId")
    }

    override fun onTransferRinging(sessionId: Long) {
        trace.info("SIP", "onTransferRinging $sessionId")
    }

    override fun onReceivedRefer(
        sessionId: Long,
        referId: Long,
        to: String?,
        from: String?,
        referSipMessage: String?
    ) {
        trace.info("SIP", "onReceivedRefer $sessionId")
    }

    override fun onACTVTransferFailure(sessionId: Long, reason: String?, code: Int) {
        trace.error("SIP", "onACTVTransferFailure $sessionId")
    }

    override fun onACTVTransferSuccess(sessionId: Long) {
        trace.info("SIP", "onACTVTransferSuccess $sessionId")
    }

    override fun onReferAccepted(referId: Long) {
        trace.info("SIP", "onReferAccepted $referId")
    }

    override fun onReferRejected(referId: Long, reason: String?, code: Int) {
        trace.error("SIP", "onReferRejected $referId")
    }

    override fun onSendingSignaling(sessionId: Long, message: String?) {
        trace.info("SIP", "onSendingSignaling $sessionId")
    }

    override fun onReceivedSignaling(sessionId: Long, message: String?) {
        trace.info("SIP", "onReceivedSignaling $sessionId")
    }

    override fun onAudioRawCallback(
        sessionId: Long,
        callbackType: Int,
        data: ByteArray?,
        dataLength: Int,
        samplingFreqHz: Int
    ) {
        // Only the session id is logged; the audio buffer is not read.
        trace.info("SIP", "onAudioRawCallback $sessionId")
    }

    override fun onVideoRawCallback(
        sessionId: Long,
        callbackType: Int,
        width: Int,
        height: Int,
        data: ByteArray?,
        dataLength: Int
    ) {
        // Only the session id is logged; the frame data and size are not read.
        trace.info("SIP", "onVideoRawCallback $sessionId")
    }

    override fun onWaitingVoiceMessage(
        messageAccount: String?,
        urgentNewMessageCount: Int,
        urgentOldMessageCount: Int,
        newMessageCount: Int,
        oldMessageCount: Int
    ) {
        trace.info("SIP", "onWaitingVoiceMessage $messageAccount")
    }

    override fun onWaitingFaxMessage(
        messageAccount: String?,
        urgentNewMessageCount: Int,
        urgentOldMessageCount: Int,
        newMessageCount: Int,
        oldMessageCount: Int
    ) {
        trace.info("SIP", "onWaitingFaxMessage $messageAccount")
    }

    override fun onRecvDtmfTone(sessionId: Long, tone: Int) {
        trace.info("SIP", "onRecvDtmfTone $sessionId")
    }

    override fun onPlayAudioFileFinished(sessionId: Long, fileName: String?) {
        trace.info("SIP", "onPlayAudioFileFinished $sessionId")
    }

    override fun onPlayVideoFileFinished(sessionId: Long) {
        trace.info("SIP", "onPlayVideoFileFinished $sessionId")
    }

    override fun onAudioDeviceChanged(device: PortSipEnumDefine.AudioDevice?, devices: MutableSet<PortSipEnumDefine.AudioDevice>?) {
        trace.info("SIP", "onAudioDeviceChanged")
    }

    override fun onRTPPacketCallback(
        sessionId: Long,
        mediaType: Int,
        direction: Int,
        rtpPacket: ByteArray?,
        packetSize: Int
    ) {
        // Only a fixed line is logged; no packet contents are logged.
        trace.info("SIP", "onRTPPacketCallback")
    }

    /**
     * These static lists are shared by every instance and reachable from anywhere in the app, so
     * listeners outlive a single service object.
     */
    companion object {
        /**
         * Listeners are typed to return Any, so a lambda with any result type can be added.
         * onDestroy replaces this list with an empty one.
         */
        public var CallEnded: ArrayList<() -> Any> = arrayListOf()
        /**
         * statusText is null for updates sent without text, such as INITIALIZING, INITIALIZED and
         * ENDED.
         */
        public var StatusUpdated: ArrayList<(state: SIPState, statusText: String?) -> Any> = arrayListOf()
    }
}
