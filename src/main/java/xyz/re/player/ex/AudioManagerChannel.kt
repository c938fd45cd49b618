/*
 * Bridges Android audio focus and stream volume control to Flutter over one method channel.
 * onAttachedToEngine must run before anything else, since it sets the lateinit channel and audio
 * manager that every other path uses. Dart calls land in onMethodCall, which maps each method name
 * to an AudioManager call and replies with its result. Focus changes travel back from
 * focusChangeListener through dispatchFocusChange as "focusChange" calls. The attached flag and
 * the cached focus request are the state these paths share.
 */
package xyz.re.player.ex

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Build

import androidx.lifecycle.LifecycleObserver

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

class AudioManagerChannel : FlutterPlugin, MethodCallHandler, ActivityAware, LifecycleObserver {
  /**
   * True only between engine attach and detach; dispatchFocusChange drops focus changes that
   * arrive outside that window.
   */
  private var attached = false
  private lateinit var channel: MethodChannel
  private lateinit var applicationContext: Context
  private lateinit var audioManager: AudioManager
  /**
   * Built by the first focus request on Android O and later, then reused for later requests and
   * for abandoning; stays null below O.
   */
  private var audioFocusRequest: AudioFocusRequest? = null

  /**
   * A single listener is kept because below O abandonAudioFocus finds the request by this same
   * listener object.
   */
  private val focusChangeListener = OnAudioFocusChangeListener { focusChange ->
    dispatchFocusChange(this, focusChange)
  }

  private fun abandonFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (audioFocusRequest != null) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
      }
    } else {
      audioManager.abandonAudioFocus(focusChangeListener)
    }
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = binding.applicationContext
    audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    channel = MethodChannel(binding.binaryMessenger, "xyz.re.player.ex/AudioManagerChannel")
    channel.setMethodCallHandler(this)
    attached = true
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // Unknown method names answer notImplemented.
    when (call.method) {
      "requestAudioFocus" -> {
        // Each Android path uses only two of these three arguments, yet all three must be present
        // or the !! throws. The reply is AudioManager's request result code.
        val focusGain = call.argument<Int?>("focusGain")!!
        val streamType = call.argument<Int?>("streamType")!!
        val contentType = call.argument<Int?>("contentType")!!
        val success: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // Later calls reuse this request, so their focusGain and contentType are not applied.
          if (audioFocusRequest == null) {
            val builder = AudioFocusRequest.Builder(focusGain)
            builder.setOnAudioFocusChangeListener(focusChangeListener)
            val attrBuilder = AudioAttributes.Builder()
            attrBuilder.setContentType(contentType)
            builder.setAudioAttributes(attrBuilder.build())
            audioFocusRequest = builder.build()
          }
          success = audioManager.requestAudioFocus(audioFocusRequest!!)
        } else {
          success = audioManager.requestAudioFocus(focusChangeListener, streamType, focusGain)
        }
        result.success(success)
      }
      "abandonAudioFocus" -> {
        abandonFocus()
        result.success(null)
      }
      "getStreamMaxVolume" -> {
        // The stream getters take the stream type as the bare call argument, not as a map entry.
        val streamType = call.arguments<Int>()!!
        result.success(audioManager.getStreamMaxVolume(streamType))
      }
      "getStreamMinVolume" -> {
        val streamType = call.arguments<Int>()!!
        // The minimum volume query exists only from Android P; older versions report 0.
        val minVolume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          audioManager.getStreamMinVolume(streamType)
        } else 0
        result.success(minVolume)
      }
      "getStreamVolume" -> {
        val streamType = call.arguments<Int>()!!
        result.success(audioManager.getStreamVolume(streamType))
      }
      "setStreamVolume" -> {
        val streamType = call.argument<Int?>("streamType")!!
        val index = call.argument<Int?>("index")!!
        val flags = call.argument<Int?>("flags")!!
        audioManager.setStreamVolume(streamType, index, flags)
        result.success(null)
      }
      "adjustStreamVolume" -> {
        val streamType = call.argument<Int?>("streamType")!!
        val direction = call.argument<Int?>("direction")!!
        val flags = call.argument<Int?>("flags")!!
        audioManager.adjustStreamVolume(streamType, direction, flags)
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Only the application context is used, so activity changes need no handling.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {}

  override fun onDetachedFromActivityForConfigChanges() {}

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
  }

  override fun onDetachedFromActivity() {}

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Focus held when the engine goes is given back, so the system drops this listener.
    abandonFocus()
    attached = false
  }

  companion object {
    /**
     * It lives in the companion, so the listener passes the instance in explicitly.
     */
    private fun dispatchFocusChange(audioManagerChannel: AudioManagerChannel, focusChange: Int) {
      if (audioManagerChannel.attached) {
        audioManagerChannel.channel.invokeMethod("focusChange", focusChange)
      }
    }
  }
}
