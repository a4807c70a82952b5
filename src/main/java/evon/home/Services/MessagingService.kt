/*
 * Turns incoming push messages into system notifications, optionally with action buttons and a
 * picture tied to a stored engine. onMessageReceived reads the payload fields, and
 * sendNotification decodes the optional custom JSON and picks a stored engine whose serial
 * matches. It then posts the notification through createOrUpdateNotification. When an image path
 * is present, the image is fetched through that engine's API and the notification is posted again
 * under the same id with the picture. The top-level counters notificationId and
 * notificationReceiverId hand out distinct ids and request codes across all messages in the
 * process.
 */
package evon.home.Services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import evon.home.MainActivity
import evon.home.R
import evon.home.helpers.EvonAPIService
import evon.home.helpers.PasswordManager
import evon.home.models.EngineModel

import kotlinx.serialization.json.Json

/**
 * Must be the same id for the channel created and for the builder, or notifications on Android O
 * and later go to a channel that does not exist.
 */
const val NOTIFICATION_CHANNEL_GENERAL = "general"
/**
 * Top-level counter that starts again at 1 whenever the process starts.
 */
var notificationId = 1

/**
 * Request code for button broadcasts; distinct codes stop FLAG_UPDATE_CURRENT from overwriting the
 * extras of other buttons' PendingIntents.
 */
var notificationReceiverId = 0

class MessagingService : FirebaseMessagingService() {

    // Handles an incoming push message
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val messageData : Map<String, String> = remoteMessage.data
        val sound = messageData["soundname"]
        val custom = messageData["custom"]
        // Title and message are required; a payload missing either key throws here and nothing is
        // posted.
        val title = messageData["title"]!!
        val message = messageData["message"]!!
        sendNotification(title, message, sound, custom)
    }

    private fun sendNotification(title: String, message: String, sound: String? = null, customDataString:String? = null){
        // Captured once so that the later image update replaces this same notification instead of
        // adding one.
        val id = notificationId++
        var customData : NotificationCustomData? = null
        var engine : EngineModel? = null
        var buttons : Array<NotificationButton>? = null

        if(customDataString != null){
            // Tolerates unknown keys and loose syntax, but JSON that cannot be parsed still
            // throws.
            customData = Json { ignoreUnknownKeys = true; isLenient = true }.decodeFromString(NotificationCustomData.serializer(), customDataString)
        }

        // Example: stored engines with this serial [A non-relay, B relay] give B; [A] alone gives
        // A; no match leaves engine null, so no buttons or image.
        if(customData?.serial != null){
            val engines = PasswordManager(this).GetEngines()
            var enginesWithTheSameSerial = ArrayList<EngineModel>()
            for(e in engines){
                if(e.serial == customData.serial){
                    enginesWithTheSameSerial.add(e)
                }
            }

            if(enginesWithTheSameSerial.size > 0){
                engine = enginesWithTheSameSerial[0]
                if(enginesWithTheSameSerial.size > 1){//use relay if possible
                    val relays = enginesWithTheSameSerial.filter{it.isRelay}
                    if(relays.isNotEmpty()){
                        engine = relays[0]
                    }
                }

                // Buttons are only kept when an engine matched, because each action carries that
                // engine's connection details.
                if(customData.extendedInfo?.buttons != null)
                    buttons = customData.extendedInfo?.buttons

                // An empty image path is treated the same as none.
                if((customData.extendedInfo?.image != null && customData.extendedInfo?.image != "")){
                    val imgPath = customData.extendedInfo?.image
                    val api = EvonAPIService(engine.address, engine.user, engine.password, engine.isRestored, 10000)
                    // the notification is shown right away and updated once the image has been fetched
                    api.initialize { e ->
                        if(e != null) return@initialize
                        var imagePath = imgPath!!
                        // Strips one leading slash, e.g. "/img/a.jpg" becomes "img/a.jpg".
                        if(imagePath.startsWith("/"))
                            imagePath = imagePath.replaceFirst("/","")

                        api.get(imagePath, false){ e, bytes ->
                            if(e == null && bytes != null){

                                // decodeByteArray returns null for bytes that are not an image, in
                                // which case the re-post falls back to the text style.
                                val imageBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                createOrUpdateNotification(id, title, message, sound, engine, buttons, imageBitmap)
                            }
                        }
                    }
                }
            }
        }

        // Posts the notification without a picture, whatever the image fetch does.
        createOrUpdateNotification(id, title, message, sound, engine, buttons)
    }

    /**
     * Builds the full notification each time and posts it under notificationId, so calling again
     * with the same id replaces the shown notification.
     */
    internal fun createOrUpdateNotification(notificationId: Int, title: String, message: String, sound: String?, engine: EngineModel?, buttons : Array<NotificationButton>?, image: Bitmap? = null){

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val intent = Intent(this, MainActivity::class.java)
        // Using the notification id as the request code gives each notification its own tap
        // intent.
        val pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)

        val soundUri =  getRingtoneUri(sound)

        // Registering a channel id that already exists does not reset settings the user changed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_GENERAL, getString(R.string.notification_channel_general), importance)
            notificationChannel.description = getString(R.string.notification_channel_general_description)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = ContextCompat.getColor(this, R.color.colorAccent)
            notificationChannel.enableVibration(true)
            // The channel is registered with IMPORTANCE_HIGH, overriding the importance passed to
            // the constructor.
            notificationChannel.importance = NotificationManager.IMPORTANCE_HIGH
            notificationChannel.setShowBadge(false)

            notificationManager.createNotificationChannel(notificationChannel)


        }
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_GENERAL)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.colorAccent))
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setLights(ContextCompat.getColor(this, R.color.colorAccent), 500, 2000)

        if(soundUri != null){
            notificationBuilder.setSound(soundUri)
        }
        notificationBuilder.setContentIntent(pendingIntent)

        if(buttons != null && engine != null){
            buttons.forEach {
                val actionIntent = Intent(this, NotificationButtonReceiver::class.java)
                actionIntent.putExtra("Action", it.action)
                actionIntent.putExtra("ActionType", it.actionType)

                actionIntent.putExtra("address", engine.address)
                actionIntent.putExtra("user", engine.user)
                actionIntent.putExtra("password", engine.password)
                actionIntent.putExtra("isRestored", engine.isRestored)

                // Values and types go into two parallel arrays, so index i of "paramTypes"
                // describes index i of "params".
                if(it.parameters != null){// convert json params to an array
                    val params = it.parameters.map {
                        it.value
                    }.toTypedArray()
                    actionIntent.putExtra("params", params)

                    // also pass the param type to know how to handle them
                    val paramTypes = it.parameters.map {
                        it.type
                    }.toTypedArray()
                    actionIntent.putExtra("paramTypes", paramTypes)
                }

                val actionPendingIntent = PendingIntent.getBroadcast(this, notificationReceiverId++, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                notificationBuilder.addAction(R.drawable.ic_cloud, it.text, actionPendingIntent)
            }
        }

        // With an image, the picture fills the expanded view and the large icon is hidden there;
        // without one, the full message becomes expandable text.
        if(image != null){
            notificationBuilder.setLargeIcon(image)
                .setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(image)
                    .bigLargeIcon(null))
        }
        else{
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * Example: "/android_asset/sounds/alert.mp3" becomes "sounds/alert.mp3", whose last segment
     * "alert.mp3" gives "alert" and is looked up as a raw resource. An id of 0 means it is missing
     * and null is returned.
     */
    private fun getRingtoneUri(sound: String?): Uri?{
        var soundUri : Uri? = null
        if(sound != null && sound != ""){
            val soundPath = ArrayList(sound.replace("/android_asset/", "").split("/"))
            val fileName = soundPath.removeAt(soundPath.size-1).replace(".mp3","")
            val id = resources.getIdentifier(fileName, "raw", packageName)
            if(id != 0){
                soundUri = Uri.parse("android.resource://$packageName/raw/$fileName")
            }
        }
        return soundUri
    }

}
