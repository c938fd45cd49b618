/*
 * Keeps a media session and a playback notification in step with state sent from Dart, and reports
 * media controls back through onEvent. Construction registers a media button receiver, creates the
 * notification channel on O and later, hands a first notification to ReexPlaybackService and
 * starts that service. onMethodCall commands then edit the shared session, metadata, playback
 * state and notification builder. Notification edits stay in the builder until
 * "updateNotification" reposts it under the service's notification id. Button taps travel as
 * ACTION_MEDIA_BUTTON broadcasts through mediaButtonReceiver into the session and out through
 * mediaSessionCallback to onEvent; release undoes the setup.
 */
package xyz.re.player.ex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media.session.MediaButtonReceiver

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlin.math.ceil

class MediaNotificationHandler(val context: Context, val onEvent: (String, Any?) -> Unit) {
    private val notificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Each transport control becomes an onEvent call named after its callback. The payload is the
     * seek position in milliseconds or the speed, and null otherwise.
     */
    private val mediaSessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            onEvent("onPlay", null)
        }

        override fun onPause() {
            onEvent("onPause", null)
        }


        override fun onSkipToNext() {
            onEvent("onSkipToNext", null)
        }

        override fun onSkipToPrevious() {
            onEvent("onSkipToPrevious", null)
        }

        override fun onSeekTo(pos: Long) {
            onEvent("onSeekTo", pos)
        }

        override fun onSetPlaybackSpeed(speed: Float) {
            onEvent("onSetPlaybackSpeed", speed)
        }
    }

    /**
     * Receives the broadcasts sent by the buttons from buildMediaButtonPendingIntent and hands
     * them to the session, which turns each key event into a mediaSessionCallback call. It reads
     * mediaSession, declared below, only when a broadcast arrives, which is after construction has
     * finished.
     */
    private val mediaButtonReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            MediaButtonReceiver.handleIntent(mediaSession, intent)
        }
    }

    private fun registerMediaSessionCallback(mediaSession: MediaSessionCompat, handler: MediaNotificationHandler) {
        mediaSession.setCallback(handler.mediaSessionCallback)
    }

    val mediaSession = MediaSessionCompat(context, "Reex").also { mediaSession ->
        // Register the callback on the main thread
        handler.post { registerMediaSessionCallback(mediaSession, this) }
    }
    /**
     * This builder and the two below are reused across calls, so each command updates them in
     * place and then rebuilds.
     */
    private val metadataBuilder = MediaMetadataCompat.Builder()
    private val playbackStateBuilder = PlaybackStateCompat.Builder()
    /**
     * The channel id matches the channel created in init and deleted in release.
     */
    private val notificationBuilder = NotificationCompat.Builder(context, "ReexPlaybackService").apply {
        setSmallIcon(R.drawable.reex_icon)

        setContentIntent(
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        )

        // Low priority below Android O, matching the channel's IMPORTANCE_LOW; ongoing, so the user
        // cannot swipe the playback notification away.
        setPriority(NotificationCompat.PRIORITY_LOW)
        setOngoing(true)

        setStyle(MediaStyle().apply<MediaStyle> {
            setMediaSession(mediaSession.sessionToken)
        })
    }

    /**
     * Must be the last call: the receiver is unregistered here, so a second release would fail in
     * unregisterReceiver. Stopping the service also removes its foreground notification.
     */
    fun release() {
        context.unregisterReceiver(mediaButtonReceiver)
        context.stopService(Intent(context, ReexPlaybackService::class.java))
        mediaSession.release()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.deleteNotificationChannel("ReexPlaybackService")
        }
    }

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "updateNotification" -> {
                // This is the id the service passed to startForeground, so the post replaces the
                // foreground notification instead of adding a second one.
                notificationManager.notify(
                    741852963,
                    notificationBuilder.build()
                )
                result.success(null)
            }
            "setNotificationText" -> {
                notificationBuilder.setContentText(call.arguments())
                result.success(null)
            }
            "setNotificationTitle" -> {
                notificationBuilder.setContentTitle(call.arguments())
                result.success(null)
            }
            "setNotificationIcon" -> {
                // A null argument, or bytes that decodeIconBitmap cannot decode, leaves the
                // notification without a large icon.
                val icon = call.arguments<ByteArray>()
                if (icon != null) {
                    notificationBuilder.setLargeIcon(decodeIconBitmap(context, icon))
                } else {
                    notificationBuilder.setLargeIcon(null as Bitmap?)
                }
                result.success(null)
            }
            "setMediaMetadata" -> {
                // Dart integers can arrive as Int or Long, so duration and the numbers below are
                // read as Number and converted; the !! makes duration required.
                val duration = call.argument<Number>("duration")!!.toLong()
                metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                metadataBuilder.putString(
                    MediaMetadataCompat.METADATA_KEY_TITLE,
                    call.argument("title")
                )
                metadataBuilder.putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM,
                    call.argument("album")
                )
                metadataBuilder.putString(
                    MediaMetadataCompat.METADATA_KEY_ARTIST,
                    call.argument("artist")
                )
                metadataBuilder.putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST,
                    call.argument("albumArtist")
                )
                metadataBuilder.putString(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                    call.argument("displayIconUri")
                )
                mediaSession.setMetadata(metadataBuilder.build())
                result.success(null)
            }
            "setActive" -> {
                val active = call.arguments<Boolean>()!!
                mediaSession.setActive(active)
                result.success(null)
            }
            "setPlaybackState" -> {
                val playing = call.argument<Boolean>("isPlaying")!!
                val canSkipToPrevious = call.argument<Boolean>("canSkipToPrevious")!!
                val canSkipToNext = call.argument<Boolean>("canSkipToNext")!!
                val playbackState =
                    if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
                val position = call.argument<Number>("position")!!.toLong()
                val playbackSpeed = call.argument<Number>("playbackSpeed")!!.toFloat()
                playbackStateBuilder.setState(
                    playbackState,
                    position,
                    playbackSpeed
                )

                // Example: playing with only canSkipToNext allowed gives PAUSE | SEEK_TO |
                // SET_PLAYBACK_SPEED | SKIP_TO_NEXT, so controllers offer pause rather than play.
                var actions = if (playing) PlaybackStateCompat.ACTION_PAUSE else PlaybackStateCompat.ACTION_PLAY
                actions = actions or PlaybackStateCompat.ACTION_SEEK_TO
                actions = actions or PlaybackStateCompat.ACTION_SET_PLAYBACK_SPEED
                if (canSkipToPrevious) {
                    actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                }
                if (canSkipToNext) {
                    actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                }

                playbackStateBuilder.setActions(actions)
                mediaSession.setPlaybackState(playbackStateBuilder.build())
                result.success(null)
            }
            "setNotificationActions" -> with(notificationBuilder) {
                val playing = call.argument<Boolean>("isPlaying")!!
                val canSkipToPrevious = call.argument<Boolean>("canSkipToPrevious")!!
                val canSkipToNext = call.argument<Boolean>("canSkipToNext")!!
                // Counts the actions added below, starting at 1 for the play or pause button that
                // is always added; with previous and next both allowed it reaches 3.
                var allowedButtonCount = 1
                // Actions are rebuilt from scratch on every call so they follow the latest state.
                clearActions()
                if (canSkipToPrevious) {
                    addAction(
                        NotificationCompat.Action(
                            R.drawable.previous_round,
                            "previous",
                            buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                        )
                    )
                    allowedButtonCount++
                }
                addAction(
                    if (playing) NotificationCompat.Action(
                        R.drawable.pause_round,
                        "pause",
                        buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE)
                    ) else NotificationCompat.Action(
                        R.drawable.play_round,
                        "play",
                        buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY)
                    )
                )
                if (canSkipToNext) {
                    allowedButtonCount++
                    addAction(
                        NotificationCompat.Action(
                            R.drawable.next_round,
                            "next",
                            buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
                        )
                    )
                }
                // Compact view indices are positions in the action list just built. For example,
                // without previous but with next, the list is pause or play then next, the count
                // is 2, and indices 0 and 1 show both. Like the other builder edits, the new style
                // shows only after updateNotification.
                setStyle(
                    MediaStyle().apply<MediaStyle> {
                        setMediaSession(mediaSession.sessionToken)
                        when (allowedButtonCount) {
                            1 -> setShowActionsInCompactView(0)
                            2 -> setShowActionsInCompactView(0, 1)
                            3 -> setShowActionsInCompactView(0, 1, 2)
                        }
                    }
                )

                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    companion object {
        /**
         * Builds the broadcast a notification button sends: the action becomes its media key code,
         * e.g. ACTION_PAUSE becomes KEYCODE_MEDIA_PAUSE, wrapped in a key-down event. The key code
         * also serves as the request code, which keeps each button's PendingIntent distinct,
         * because differing extras alone do not make PendingIntents differ.
         */
        private fun buildMediaButtonPendingIntent(context: Context, action: Long): PendingIntent {
            val keyCode = PlaybackStateCompat.toKeyCode(action)
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
            intent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            return PendingIntent.getBroadcast(context, keyCode, intent, PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Returns null when the bytes do not decode. Bitmaps within the platform's large-icon
         * limits are kept as they are. Larger ones are scaled by the smaller of the width and
         * height ratios, which keeps the aspect ratio, and the result is rounded up. For example,
         * with 256 by 256 limits, a 1024 by 512 bitmap gets min(0.25, 0.5) = 0.25 and becomes 256
         * by 128.
         */
        private fun decodeIconBitmap(context: Context, bitmapData: ByteArray): Bitmap? {
            val bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.size) ?: return null
            val resources = context.resources
            val maxLargeIconWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width)
            val maxLargeIconHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height)
            return if (bitmap.width <= maxLargeIconWidth && bitmap.height <= maxLargeIconHeight) {
                bitmap
            } else {
                // coerceAtLeast(1) keeps a zero dimension from causing a division by zero.
                val scaleFactor: Double = (maxLargeIconWidth / bitmap.width.coerceAtLeast(1).toDouble()).coerceAtMost(
                    maxLargeIconHeight / bitmap.height.coerceAtLeast(1).toDouble()
                )
                Bitmap.createScaledBitmap(
                    bitmap,
                    ceil(bitmap.width * scaleFactor).toInt(),
                    ceil(bitmap.height * scaleFactor).toInt(),
                    true
                )
            }
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so this block must stay
     * after everything it uses, notably mediaButtonReceiver and notificationBuilder.
     */
    init {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON)
        context.registerReceiver(mediaButtonReceiver, intentFilter)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("ReexPlaybackService", "ReexPlaybackService", NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(notificationChannel)
        }
        // The notification is stored before the service starts so that its onCreate can call
        // startForeground right away, as startForegroundService on O and later expects.
        ReexPlaybackService.setPendingNotification(notificationBuilder.build())

        val serviceIntent = Intent(context, ReexPlaybackService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent)
        } else {
            context.startService(serviceIntent)
        }
    }
}
