/*
 * Turns incoming push messages into system notifications and keeps the push token registered.
 * onMessageReceived reads a title, body and optional image URL from the data payload, or from the
 * notification payload if there is no data. It passes them to buildNotification with a random id.
 * A valid web image URL is fetched with Glide and shown as a big picture, or as big text if the
 * load fails; any other message goes straight to big text. Both styles end in showNotification,
 * which adds the tap intent and shared settings and posts on one channel.
 */
package ai.alleno.covoid.services.post

import ai.alleno.covoid.R
import ai.alleno.covoid.ui.activities.MainActivity
import ai.alleno.covoid.utils.MyApplication
import ai.alleno.covoid.utils.ResponseHandler
import app.logging.Logger
import app.prefs.TempPrefs
import app.user.api.AssessmentRequester
import app.ui.confirm.SdkVersion
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Build
import android.util.Patterns
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import java.util.Random

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Finishes whatever style the caller set and posts it under notificationId, which also lets a
     * later post with the same id replace this one.
     */
    private fun showNotification(builder: NotificationCompat.Builder?, notificationId : Long, title: String?){
        // Build the back stack for the tap intent
        val stackBuilder : TaskStackBuilder = TaskStackBuilder.create(this@MyFirebaseMessagingService)
        // Push an intent for launch MainActivity
        val mainIntent = Intent(this@MyFirebaseMessagingService, MainActivity::class.java)
        // The parent stack goes in before MainActivity itself, so Back from the opened screen
        // follows MainActivity's declared parents instead of leaving the app.
        stackBuilder.addParentStack(MainActivity::class.java)
        stackBuilder.addNextIntent(mainIntent)

        // Get pending intent
        val pendingIntent : PendingIntent? = stackBuilder.getPendingIntent(
            0,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder?.setContentIntent(pendingIntent)

        builder?.apply {
            setAutoCancel(true) // Dismiss on notification click
            setLargeIcon(BitmapFactory.decodeResource(resources,R.mipmap.ic_launcher))
            setShowWhen(true)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            setPriority(NotificationCompat.PRIORITY_DEFAULT)
        }

        // Lollipop and newer get an accent colour and app_logo as the small icon; older versions
        // fall back to the launcher mipmap.
        if(SdkVersion.isLollipopOrHigher()){
            builder?.setColor(ContextCompat.getColor(this@MyFirebaseMessagingService, R.color.colorPrimary))
            builder?.setSmallIcon(R.drawable.app_logo)
        }else builder!!.setSmallIcon(R.mipmap.ic_launcher)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels only exist from Android O; the id here must match the one the builder was
        // created with in buildNotification.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
            // Skip if the user has disabled the channel
            val channelId = "com.zini.corona.channel.one"
            val channel : NotificationChannel = notificationManager.getNotificationChannel(channelId)
            // If the user turned the channel off, nothing is posted at all.
            if(channel.importance == NotificationManager.IMPORTANCE_NONE){
                return
            }
            builder?.setChannelId(channelId)
        }
        // The id comes from onMessageReceived in the range 10 to 1000, so the Int conversion keeps
        // its value.
        notificationManager.notify(notificationId.toInt(), builder!!.build())
    }

    /**
     * Carries one message's builder and text to a background thread so the image fetch does not
     * run on the calling thread.
     */
    private inner class ImageLoadTask(private val builder: NotificationCompat.Builder,
                                      private val imageUrl: String, private val title: String?,
                                      private val text: String?, private val time: Long) : Runnable {
        override fun run() {
            val target = Glide.with(this@MyFirebaseMessagingService)
                .asBitmap()
                .load(imageUrl)

            // The decoded bitmap, centre-cropped, arrives in BitmapTarget, which decides between
            // the picture and text styles.
            target.centerCrop().into(BitmapTarget())

        }

        private inner class BitmapTarget : CustomTarget<Bitmap>(){
            override fun onLoadCleared(placeholder: Drawable?) {
                // Do nothing
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                showBigPicture(builder, resource, title, text, time)
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)
                // A failed image load still shows the message, only without the picture.
                showBigText(builder, title, text, time)
            }
        }
    }


    private fun showBigPicture(builder: NotificationCompat.Builder?, image: Bitmap, title: String?,
                               text: String?, time: Long){
        val bigPictureStyle = NotificationCompat.BigPictureStyle()
        // A null or empty title becomes the app name in the expanded view.
        if(title.isNullOrEmpty()){
            bigPictureStyle.setBigContentTitle(getString(R.string.app_name))
        }else{
            bigPictureStyle.setBigContentTitle(title)
        }
        // The body appears as summary text under the picture.
        bigPictureStyle.setSummaryText(text)
        bigPictureStyle.bigPicture(image)
        builder?.let {
            it.setAutoCancel(true)
            it.setStyle(bigPictureStyle)
        }
        showNotification(builder, time, title)
    }

    private fun showBigText(builder: NotificationCompat.Builder?, title: String?, text: String?, time: Long){
        builder?.let {
            val bigTextStyle : NotificationCompat.BigTextStyle =
                NotificationCompat.BigTextStyle()
            bigTextStyle.setBigContentTitle(title)
            bigTextStyle.bigText(text)
            it.setStyle(bigTextStyle)
        }
        showNotification(builder, time, title)
    }


    private fun buildNotification(title: String?, text: String?, imageUrl: String?, time: Long){
        val notificationBuilder = NotificationCompat.Builder(this@MyFirebaseMessagingService,
        "com.zini.corona.channel.one")
        notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)
        notificationBuilder.setGroup("com.zini.corona.group.one")
        // A valid web URL is loaded off the main thread first, with this message's own builder. Any
        // other image goes to the big-text style.
        if(!imageUrl.isNullOrEmpty() && Patterns.WEB_URL.matcher(imageUrl).matches()){
            val task : Runnable = ImageLoadTask(notificationBuilder, imageUrl, title, text, time)
            AsyncTask.execute(task)
        }else{
            showBigText(notificationBuilder, title, text, time)
        }
    }


    /**
     * If the data map has entries, the notification payload is ignored. Any exception, such as a
     * data map without title or body, is logged and the message produces no notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val MAX_RANDOM_INTEGER = 1000
            val MIN_RANDOM_INTEGER = 10
            val data = remoteMessage.data
            if(!data.isNullOrEmpty()){
                val dataJson = JSONObject(data)
                Logger.log(dataJson.toString())
                val random = Random()
                val title = dataJson.getString("title")
                val body = dataJson.getString("body")
                var link = ""
                // hasValue treats a missing key and a JSON null alike, so absent optional fields
                // keep their defaults.
                if(ResponseHandler.getInstance()
                        .hasValue(dataJson, "link")
                ){
                    link = dataJson.getString("link")
                }
                var image : String? = null
                if(ResponseHandler.getInstance()
                        .hasValue(dataJson, "image")
                ){
                    image = dataJson.getString("image")
                }
                // nextInt(991) returns 0 to 990; adding 10 gives an id from 10 to 1000, for
                // example 990 becomes 1000.
                buildNotification(title, body, image,
                    (random.nextInt(MAX_RANDOM_INTEGER - MIN_RANDOM_INTEGER + 1) + MIN_RANDOM_INTEGER).toLong())
            }else{
                // With neither a data map nor a notification payload, the message is dropped
                // silently.
                val notification = remoteMessage.notification ?: return
                val random = Random()
                val title = notification.title
                val body = notification.body
                // The notification payload's image Uri goes through the same URL check as a data
                // image.
                val imageUrl = notification.imageUrl?.toString()
                buildNotification(title, body, imageUrl,
                    (random.nextInt(MAX_RANDOM_INTEGER - MIN_RANDOM_INTEGER + 1) + MIN_RANDOM_INTEGER).toLong())
            }
        }catch (e: Exception){
            Logger.log(e.message)
        }
    }

    /**
     * Runs when Firebase issues a new token, and subscribes this device to the message topic
     * again.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FirebaseMessaging.getInstance().subscribeToTopic("message")
        TempPrefs.getInstance().setFcmToken(token)
        // The stored token is marked as not yet sent before any upload is tried.
        TempPrefs.getInstance().setFcmSent(false)
        // The server registration only starts when the application reports itself enabled;
        // otherwise the token just stays stored.
        if(MyApplication.Companion.isEnabled()){
            AssessmentRequester.getInstance().registerFcmToken()
        }
    }
}
