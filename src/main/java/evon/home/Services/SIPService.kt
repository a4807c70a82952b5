/*
 * Places one outgoing SIP call from an Android started service and keeps an ongoing notification
 * up while it lasts. onStartCommand reads the callee from the intent, and makeCall shows the
 * notification, sets up the PortSIP SDK through initialize (call manager, license, codecs,
 * account, instance id), then dials and keeps the returned session id. SDK events come back
 * through the OnPortSIPEvent callbacks; remote hold, invite close and registration failure call
 * endCall, which hangs up, runs the CallEnded listeners, uninitializes and stops the service. The
 * notification's action restarts the service with no callee, which takes the stop path, and
 * onDestroy then empties the listener list.
 */
package evon.home.Services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.portsip.OnPortSIPEvent
import com.portsip.PortSipEnumDefine
import com.portsip.PortSipSdk
import evon.home.R
import evon.home.helpers.PasswordManager
import java.util.UUID

/**
 * Used both as the channel id created on Android O and later and as the channel the notification
 * builder posts to, so the two must match.
 */
const val NOTIFICATION_CHANNEL_SIP = "sip"

class SIPService : Service(), OnPortSIPEvent {

    /**
     * The name shown in notification texts: the display name when one was given, else the callee
     * address. makeCall sets it and onInviteConnected reads it.
     */
    private var currentCallee: String? = null
    /**
     * One SDK object serves the whole service life; each initialize deletes and recreates its call
     * manager instead of making a new object.
     */
    private val portSIPSDK : PortSipSdk = PortSipSdk()
    private var isInitialized: Boolean = false
    /**
     * Null means no live call. endCall, onStartCommand and onInviteFailure all branch on it, so it
     * must be set only from a non-negative call result and cleared before listeners run.
     */
    private var sessionId: Long? = null
    /**
     * Built once per service instance and reused; later changes only swap its content text before
     * the notification is posted again.
     */
    private var mBuilder: NotificationCompat.Builder? = null
    /**
     * Id of the notification now on screen, or null when none is shown; updateNotificationText and
     * hideCallingNotification both do nothing while it is null.
     */
    private var currentNotificationId: Int? = null
    /**
     * Assigned in onStartCommand, so every notification helper relies on a start command having
     * run first.
     */
    private lateinit var notificationManager: NotificationManager;

    companion object {
        /**
         * Listeners run by triggerCallEnded when a call ends or cannot start; return values are
         * ignored. It lives in the companion object, so it is shared by all instances, and
         * onDestroy swaps in an empty list, so callers must register again for each call.
         */
        var CallEnded: ArrayList<()->Any> = ArrayList<()->Any>();
    }

    /**
     * With a callee, a call is placed and the service keeps running until an SDK event or the
     * notification action ends it. Without one, or when makeCall fails, the notification is
     * removed, listeners are told, and the service stops.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        this.notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The intent built for the notification's end action carries no extras, so this is null
        // there and the service goes down the stop path.
        val callee = intent?.getStringExtra("callee");
        val calleeDisplayname = intent?.getStringExtra("calleeDisplayname");

        // makeCall runs only when a callee is present, because the null check short-circuits
        // first.
        if (callee == null || !makeCall(callee, calleeDisplayname))
        {
            hideCallingNotification();

            // A live call is reported by endCall in onDestroy, so listeners hear of it only once.
            if (sessionId == null) triggerCallEnded();

            // Stopping leads to onDestroy, where endCall hangs up a live call and otherwise
            // returns at once.
            stopSelf();
        }

        // The service's own start mode is returned unchanged; no restart behaviour is chosen here.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {

        // Must come before the call manager is deleted, since endCall still hangs up through it.
        endCall();

        // Without a call endCall returns early, so a call manager left by a failed setup goes here.
        portSIPSDK.DeleteCallManager();

        // A new empty list replaces the old one, so listeners from this call are not run by a
        // later service instance.
        CallEnded = ArrayList<()->Any>();

        super.onDestroy();
    }

    /**
     * Returns true only when every step passes, and false on SDK, license, account or set-user
     * failure. Each attempt starts by deleting any earlier call manager, so it can be called
     * again, as makeCall and the port retry do. Toasts show only when sendToastMessages is true,
     * while logs are always written.
     */
    private fun initialize(localSipPort: Int = 5060, sendToastMessages: Boolean): Boolean {

        // Deleting first means a second attempt, or a retry on another port, never leaves an
        // earlier call manager behind.
        this.portSIPSDK.DeleteCallManager();

        this.portSIPSDK.CreateCallManager(this);

        // Registers this service as the receiver of every SDK callback below.
        this.portSIPSDK.setOnPortSIPEvent(this);

        val result = portSIPSDK.initialize(
                0,
                "0.0.0.0",
                localSipPort,
                -1,
                this.getExternalFilesDir(null).absolutePath,
                8,
                "PortSIP SDK for Android",
                0,
                0,
                "",
                "",
                false,
                null
        )

        // Any non-zero result is treated as failure, and nothing after this is set up.
        if (result != 0)
        {
            Log.e("SIP", "Initialization failed with code $result!");

            if (sendToastMessages) {
                Toast.makeText(this, getText(R.string.sip_registration_failed), Toast.LENGTH_LONG).show()
            }

            return false;
        }

        // Three results are handled: trial only warns and goes on, while wrong key and expired
        // trial stop. Any other result falls through to the rest of the setup.
        val errorCode = portSIPSDK.setLicenseKey("YOUR_PORTSIP_LICENSE_KEY");

        if (errorCode == -60087)
        {
            Log.w("SIP", "Trial version detected!");

            if (sendToastMessages) {
                Toast.makeText(this, getText(R.string.sip_trial_detected), Toast.LENGTH_LONG).show()
            }
        }
        else if (errorCode == -60086)
        {
            Log.e("SIP", "Wrong license key detected!");

            if (sendToastMessages) {
                Toast.makeText(this, getText(R.string.sip_wrong_license_key), Toast.LENGTH_LONG).show()
            }

            // stopSelf only requests the stop. initialize still returns false to makeCall, which
            // then reports failure to onStartCommand.
            stopSelf();

            return false;
        }
        else if (errorCode == -60091)
        {
            Log.e("SIP", "Expired trial version detected!");

            if (sendToastMessages) {
                Toast.makeText(this, getText(R.string.sip_expired_trial), Toast.LENGTH_LONG).show()
            }

            stopSelf();

            return false;
        }

        Log.i("SIP", "Port SIP Version: " + portSIPSDK.version);

        portSIPSDK.audioDevices;

        portSIPSDK.setVideoDeviceId(1);

        portSIPSDK.setSrtpPolicy(0);

        portSIPSDK.setRtpKeepAlive(false, 126, 10000);

        // The list is cleared before adding, so a repeated initialize does not stack codecs on the
        // ones from the previous attempt.
        portSIPSDK.clearAudioCodec();
        portSIPSDK.addAudioCodec(8);
        portSIPSDK.addAudioCodec(0);
        portSIPSDK.addAudioCodec(18);
        portSIPSDK.addAudioCodec(3);

        val audioDeviceResult = portSIPSDK.setAudioDevice(PortSipEnumDefine.AudioDevice.SPEAKER_PHONE);

        // A speaker failure is only logged; setup goes on and the call can still be placed.
        if (audioDeviceResult != 0)
        {
            Log.e("SIP", "Use speaker failed with code $audioDeviceResult")
        }

        portSIPSDK.clearVideoCodec();

        portSIPSDK.addVideoCodec(125);
        portSIPSDK.addVideoCodec(120);
        portSIPSDK.addVideoCodec(122);

        portSIPSDK.enableAEC(true);
        portSIPSDK.enableAGC(true);
        portSIPSDK.enableCNG(true);
        portSIPSDK.enableVAD(true);
        portSIPSDK.enableANS(false);

        portSIPSDK.enableReliableProvisional(false);

        portSIPSDK.setVideoResolution(352, 288);

        portSIPSDK.enable3GppTags(false);

        // A missing stored account ends setup here, so no user is set and no call can follow.
        val sipAccount = PasswordManager(this).GetSIPAccount();

        if(sipAccount == null)
        {
            if (sendToastMessages) {
                Toast.makeText(this, getString(R.string.sip_no_user_set), Toast.LENGTH_LONG).show()
            }

            Log.e("SIP", "No user set!")

            return false
        }

        // The display name is fixed, and the account fields come straight from the stored SIP
        // account.
        val userResult =  portSIPSDK.setUser(
                sipAccount.username,
                "evon Smart Home",
                sipAccount.authName,
                sipAccount.password,
                sipAccount.userdomain,
                sipAccount.server,
                sipAccount.port,
                "",
                0,
                "",
                0
        )

        // Local SIP port could not be bound: retry on the next port up to 5063
        if (userResult == -60098)
        {
            // Trace: 5060 fails, so 5061 is tried, then 5062, then 5063; at 5063 the test 5063 >
            // 5062 is true, so it gives up. At most four ports are tried, and only the last
            // failure can toast.
            if(localSipPort > 5062)
            {
                Log.e("SIP", "Set user failed with code $userResult on port $localSipPort!");

                if (sendToastMessages) {
                    Toast.makeText(this, getText(R.string.sip_set_user_failed), Toast.LENGTH_LONG).show()
                }
            }
            else
            {
                Log.w("SIP", "Set user failed with code $userResult on port $localSipPort retry with ${localSipPort + 1}!");

                // The retry runs the whole setup again, including call manager, license, codecs
                // and account, with only the port changed.
                return initialize(localSipPort + 1, sendToastMessages)
            }


            return false
        }
        else if (userResult != 0)
        {
            Log.e("SIP", "Set user failed with code $userResult!");

            if (sendToastMessages) {
                Toast.makeText(this, getText(R.string.sip_set_user_failed), Toast.LENGTH_LONG).show()
            }

            return false;
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // TextUtils.isEmpty covers both a missing and a null value, so an id is made once and then
        // read back from preferences on every later start.
        var instanceId = prefs.getString("instanceid", "");
        if (TextUtils.isEmpty(instanceId))
        {
            // Define a new instanceId for the first time
            instanceId = UUID.randomUUID().toString();
            prefs.edit().putString("instanceid", instanceId).apply();
        }

        portSIPSDK.setInstanceId(instanceId);

        // Set only after every step has passed.
        isInitialized = true;

        return true
    }

    /**
     * Reverses initialize and removes the notification. endCall and both call-failure paths use
     * it, so after it runs the SDK must be initialized again before another call.
     */
    private fun uninitialize() {

        portSIPSDK.unRegisterServer();

        portSIPSDK.DeleteCallManager();

        hideCallingNotification();
    }

    /**
     * Returns false when both setup attempts fail, the notification then left shown for the
     * caller to hide, or when the SDK refuses the call.
     */
    private fun makeCall(callee: String, calleeDisplayname: String?) : Boolean {

        // Any notification still shown from an earlier call is cancelled first, so only one is on
        // screen.
        if (currentNotificationId != null) {
            hideCallingNotification();
        }

        // Shown before setup so the user sees progress while the SDK registers, and so the later
        // text updates have an id to post to.
        showCallingNotification();

        // The first try is silent; only if it fails is setup run again with toasts, so messages
        // appear just once, on the second failure.
        if (!this.initialize( 5060, false))
        {
            if(!this.initialize( 5060, true))
            {
                return false;
            }
        }

        // Trace: callee "101" with display name "Door" gives "Door"; with a null or empty display
        // name it gives "101".
        currentCallee = if(calleeDisplayname != null && calleeDisplayname != "") calleeDisplayname else callee;

        // In a Kotlin string literal "$0" is not a template, since an identifier cannot start with
        // a digit, so this replaces the literal placeholder in the resource text.
        updateNotificationText(getText(R.string.sip_calling).toString().replace("$0", currentCallee!!));

        // A negative result is the SDK's error code, not a session.
        val callResult = portSIPSDK.call(callee, true, false);

        if (callResult < 0)
        {
            Log.e("SIP", "Call failed with code $callResult!");

            // This toast is not tied to sendToastMessages, so it shows whenever the SDK refuses
            // the call.
            Toast.makeText(this, getText(R.string.sip_call_failed), Toast.LENGTH_LONG).show()

            // sessionId is still null here, so onStartCommand runs the CallEnded listeners itself
            // after this false return.
            uninitialize();

            return false;
        }

        sessionId = callResult;

        return true;
    }

    /**
     * Does nothing without a session. Otherwise it clears sessionId before running the listeners,
     * so a later endCall from onDestroy or another SDK event returns at the guard, and listeners
     * hear of each call once.
     */
    private fun endCall() {

        if (sessionId == null) return;

        portSIPSDK.hangUp(sessionId!!);

        this.sessionId = null;

        triggerCallEnded();

        uninitialize();

        // Leads to onDestroy, where endCall now returns early and the call manager is deleted once
        // more.
        stopSelf();
    }

    private fun triggerCallEnded() {
        // Runs every registered listener in list order on the calling thread.
        CallEnded.forEach{ it() };
    }

    private fun showCallingNotification() {

        // Channels exist only on Android O and later; creating one with an id that already exists
        // keeps it instead of duplicating it, so this can run on every call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            val notificationChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_SIP,
                getString(R.string.notification_channel_sip),
                NotificationManager.IMPORTANCE_HIGH)

            notificationChannel.description = getString(R.string.notification_channel_sip_description)

            notificationChannel.setShowBadge(false)

            notificationManager.createNotificationChannel(notificationChannel)
        }

        if(mBuilder == null) {

            // An intent to this same service with no extras: tapping the action sends a start
            // command with a null callee, which hangs up through the stop path.
            val stopIntent = Intent(this, SIPService::class.java);

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for this request code with
            // the one just built.
            val notificationIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)

            mBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SIP)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(this,R.color.colorAccent))
                    .setContentTitle(getString(R.string.sip_notification_title))
                    .setContentText(getText(R.string.sip_registration))
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .addAction(R.drawable.ic_cloud, getText(R.string.sip_end), notificationIntent);
        }
        else {
            updateNotificationText(getText(R.string.sip_registration).toString());
        }

        // Each show takes a fresh id and remembers it, so update and cancel reach exactly this
        // notification.
        currentNotificationId = notificationId++;

        notificationManager.notify(currentNotificationId!!, mBuilder!!.build());
    }

    /**
     * Posts the new text only while a builder exists and a notification is shown; otherwise the
     * text is dropped without error.
     */
    private fun updateNotificationText(text :String) {

        if(mBuilder != null && currentNotificationId != null) {

            mBuilder!!.setContentText(text);

            notificationManager.notify(currentNotificationId!!, mBuilder!!.build());
        }
    }

    private fun hideCallingNotification() {

        // Safe to call twice: the second call finds no id and returns.
        if (currentNotificationId == null) return;

        notificationManager.cancel(currentNotificationId!!);

        currentNotificationId = null;
    }

    /**
     * Ends the call when a session exists; with none, endCall returns at its guard and the service
     * keeps running.
     */
    override fun onRegisterFailure(statusText: String?, statusCode: Int, sipMessage: String?) {

        Log.e("SIP", "onRegisterFailure " + statusText);

        Toast.makeText(this, getText(R.string.sip_registration_failed), Toast.LENGTH_LONG).show()

        this.endCall();
    }

    /**
     * Ringing, trying and answered are only logged; the notification text changes only when
     * onInviteConnected fires.
     */
    override fun onInviteRinging(sessionId: Long, statusText: String?, statusCode: Int, sipMessage: String?) {

        Log.i("SIP", "onInviteRinging " + sessionId + " " + statusText + " " + statusCode + " " + sipMessage);
    }

    override fun onRegisterSuccess(statusText: String?, statusCode: Int, sipMessage: String?) {

        Log.i("SIP", "onRegisterSuccess " + statusText);

        // Registration success only shows a toast; the call itself was already placed in makeCall.
        Toast.makeText(this, getText(R.string.sip_registration_succeded), Toast.LENGTH_LONG).show()
    }

    override fun onInviteTrying(sessionId: Long) {

        Log.i("SIP", "onInviteTrying " + sessionId);
    }

    override fun onInviteAnswered(sessionId: Long,
                                  callerDisplayName: String?,
                                  caller: String?,
                                  calleeDisplayName: String?,
                                  callee: String?,
                                  audioCodecNames: String?,
                                  videoCodecNames: String?,
                                  existsAudio: Boolean,
                                  existsVideo: Boolean,
                                  sipMessage: String?) {

        Log.i("SIP", "onInviteAnswered " + sessionId);
    }

    /**
     * Trace: the connected text with "$0" and currentCallee "Door" becomes that text with "Door"
     * in place; with no callee the placeholder is left as is.
     */
    override fun onInviteConnected(sessionId: Long) {

        Log.i("SIP", "OnInviteConnected " + sessionId);

        var text =  getText(R.string.sip_connected_to).toString();

        if(currentCallee != null){
            text = text.replace("$0", currentCallee!!)
        }

        updateNotificationText(text);

        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Always toasts, whether or not a session was recorded.
     */
    override fun onInviteFailure(sessionId: Long, reason: String?, code: Int, sipMessage: String?) {

        Log.e("SIP", "onInviteFailure " + sessionId + " " + reason + " " + code + " " + sipMessage)

        Toast.makeText(this, getText(R.string.sip_call_failed), Toast.LENGTH_LONG).show()

        // endCall tears down a call with a session. Without one it would return early, so
        // uninitialize then unregisters and removes the notification.
        if (this.sessionId != null) this.endCall() else this.uninitialize();
    }

    /**
     * A hold from the far side ends the whole call rather than waiting for an unhold.
     */
    override fun onRemoteHold(sessionId: Long) {

        Log.w("SIP", "onRemoteHold " + sessionId);

        this.endCall();
    }

    /**
     * Only logged, because onRemoteHold has already ended the call.
     */
    override fun onRemoteUnHold(sessionId: Long, audioCodecNames: String?, videoCodecNames: String?, existsAudio: Boolean, existsVideo: Boolean) {

        Log.i("SIP", "onRemoteUnHold " + sessionId);
    }

    override fun onInviteUpdated(sessionId: Long, audioCodecNames: String?, videoCodecNames: String?, existsAudio: Boolean, existsVideo: Boolean, sipMessage: String?) {

        Log.i("SIP", "onInviteUpdated " + sessionId);
    }

    /**
     * Toasts before endCall runs the listeners and stops the service.
     */
    override fun onInviteClosed(sessionId: Long) {

        Log.i("SIP", "onInviteClosed " + sessionId);

        Toast.makeText(this, getText(R.string.sip_call_ended), Toast.LENGTH_LONG).show()

        this.endCall();
    }

    override fun onInviteBeginingForward(forwardTo: String?) {

        Log.i("SIP", "onInviteBeginingForward " + forwardTo);
    }

    /**
     * Incoming calls are only logged; this service never answers or rejects them.
     */
    override fun onInviteIncoming(sessionId: Long, callerDisplayName: String?, caller: String?, calleeDisplayName: String?, callee: String?, audioCodecNames: String?, videoCodecNames: String?, existsAudio: Boolean, existsVideo: Boolean, sipMessage: String?) {

        Log.i("SIP", "onInviteIncoming " + sessionId);
    }

    override fun onDialogStateUpdated(state: String?, callId: String?, toTag: String?, fromTag: String?) {

        Log.i("SIP", "onDialogStateUpdated " + state);
    }

    override fun onInviteSessionProgress(sessionId: Long, audioCodecNames: String?, videoCodecNames: String?, existsEarlyMedia: Boolean, existsAudio: Boolean, existsVideo: Boolean, sipMessage: String?) {

        Log.i("SIP", "onInviteSessionProgress " + sessionId);
    }

    /**
     * Messages, presence and subscription events from here down are only logged and change no
     * state.
     */
    override fun onRecvMessage(sessionId: Long, mimeType: String?, subMimeType: String?, messageData: ByteArray?, messageDataLength: Int) {

        Log.i("SIP", "onRecvMessage " + sessionId);
    }

    override fun onPresenceOffline(fromDisplayName: String?, from: String?) {

        Log.i("SIP", "onPresenceOffline " + fromDisplayName);
    }

    override fun onRecvOutOfDialogMessage(fromDisplayName: String?, from: String?, toDisplayName: String?, to: String?, mimeType: String?, subMimeType: String?, messageData: ByteArray?, messageDataLength: Int, sipMessage: String?) {

        Log.i("SIP", "onRecvOutOfDialogMessage " + fromDisplayName);
    }

    override fun onPresenceOnline(fromDisplayName: String?, from: String?, stateText: String?) {

        Log.i("SIP", "onPresenceOnline " + fromDisplayName);
    }

    override fun onSendMessageSuccess(sessionId: Long, messageId: Long) {

        Log.i("SIP", "onSendMessageSuccess " + sessionId);
    }

    override fun onSendMessageFailure(sessionId: Long, messageId: Long, reason: String?, code: Int) {

        Log.e("SIP", "onSendMessageFailure " + sessionId);
    }

    override fun onPresenceRecvSubscribe(subscribeId: Long, fromDisplayName: String?, from: String?, subject: String?) {

        Log.i("SIP", "onPresenceRecvSubscribe " + subscribeId);
    }

    override fun onSendOutOfDialogMessageFailure(messageId: Long, fromDisplayName: String?, from: String?, toDisplayName: String?, to: String?, reason: String?, code: Int) {

        Log.e("SIP", "onSendOutOfDialogMessageFailure " + messageId);
    }

    override fun onSendOutOfDialogMessageSuccess(messageId: Long, fromDisplayName: String?, from: String?, toDisplayName: String?, to: String?) {

        Log.i("SIP", "onSendOutOfDialogMessageSuccess " + messageId);
    }

    override fun onSubscriptionTerminated(subscribeId: Long) {

        Log.e("SIP", "onSubscriptionTerminated " + subscribeId);
    }

    override fun onSubscriptionFailure(subscribeId: Long, statusCode: Int) {

        Log.e("SIP", "onSubscriptionFailure " + subscribeId);
    }

    override fun onRecvInfo(infoMessage: String?) {

        Log.i("SIP", "onRecvInfo " + infoMessage);
    }

    override fun onRecvNotifyOfSubscription(subscribeId: Long, notifyMessage: String?, messageData: ByteArray?, messageDataLength: Int) {

        Log.i("SIP", "onRecvNotifyOfSubscription " + subscribeId);
    }

    /**
     * Transfer and refer events are only logged; no transfer is started or accepted here.
     */
    override fun onTransferTrying(sessionId: Long) {

        Log.i("SIP", "onTransferTrying " + sessionId);
    }

    override fun onTransferRinging(sessionId: Long) {

        Log.i("SIP", "onTransferRinging " + sessionId);
    }

    override fun onRecvOptions(optionsMessage: String?) {

        Log.i("SIP", "onRecvOptions " + optionsMessage);
    }

    override fun onReceivedRefer(sessionId: Long, referId: Long, to: String?, from: String?, referSipMessage: String?) {

        Log.i("SIP", "onReceivedRefer " + sessionId);
    }

    override fun onACTVTransferFailure(sessionId: Long, reason: String?, code: Int) {

        Log.e("SIP", "onACTVTransferFailure " + sessionId);
    }

    override fun onACTVTransferSuccess(sessionId: Long) {

        Log.i("SIP", "onACTVTransferSuccess " + sessionId);
    }

    override fun onReferAccepted(referId: Long) {

        Log.i("SIP", "onReferAccepted " + referId);
    }

    override fun onReferRejected(referId: Long, reason: String?, code: Int) {

        Log.e("SIP", "onReferRejected " + referId);
    }

    override fun onSendingSignaling(sessionId: Long, message: String?) {

        Log.i("SIP", "onSendingSignaling " + sessionId);
    }

    override fun onReceivedSignaling(sessionId: Long, message: String?) {

        Log.i("SIP", "onReceivedSignaling " + sessionId);
    }

    /**
     * These packet and raw media callbacks write a log line per event, and nothing else.
     */
    override fun onSendingRTPPacket(sessionId: Long, isAudio: Boolean, RTPPacket: ByteArray?, packetSize: Int) {

        Log.i("SIP", "onSendingRTPPacket " + sessionId);
    }

    override fun onAudioRawCallback(sessionId: Long, callbackType: Int, data: ByteArray?, dataLength: Int, samplingFreqHz: Int) {

        Log.i("SIP", "onAudioRawCallback " + sessionId);
    }

    override fun onVideoRawCallback(sessionId: Long, callbackType: Int, width: Int, height: Int, data: ByteArray?, dataLength: Int) {

        Log.i("SIP", "onVideoRawCallback " + sessionId);
    }

    override fun onReceivedRTPPacket(sessionId: Long, isAudio: Boolean, RTPPacket: ByteArray?, packetSize: Int) {

        Log.i("SIP", "onReceivedRTPPacket " + sessionId);
    }

    override fun onWaitingVoiceMessage(messageAccount: String?, urgentNewMessageCount: Int, urgentOldMessageCount: Int, newMessageCount: Int, oldMessageCount: Int) {

        Log.i("SIP", "onWaitingVoiceMessage " + messageAccount);
    }

    override fun onWaitingFaxMessage(messageAccount: String?, urgentNewMessageCount: Int, urgentOldMessageCount: Int, newMessageCount: Int, oldMessageCount: Int) {

        Log.i("SIP", "onWaitingFaxMessage " + messageAccount);
    }

    /**
     * DTMF tones and file playback ends are logged only; no call state changes.
     */
    override fun onRecvDtmfTone(sessionId: Long, tone: Int) {

        Log.i("SIP", "onRecvDtmfTone " + sessionId);
    }

    override fun onPlayAudioFileFinished(sessionId: Long, fileName: String?) {

        Log.i("SIP", "onPlayAudioFileFinished " + sessionId);
    }

    override fun onPlayVideoFileFinished(sessionId: Long) {

        Log.i("SIP", "onPlayVideoFileFinished " + sessionId);
    }

    /**
     * Returning null means clients can only start this service, never bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {

        return  null;
    }
}
