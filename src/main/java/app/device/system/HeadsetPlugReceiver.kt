/*
 * Streams headset connection changes to Flutter as integer events, 1 for connected and 0 for
 * disconnected. A listener on the event channel registers this object as a broadcast receiver for
 * wired headset plugs and for Bluetooth headset connection changes. Registration lasts exactly as
 * long as a listener: onListen registers and onCancel unregisters.
 */
package app.device.system

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel

class HeadsetPlugReceiver : BroadcastReceiver(), FlutterPlugin, EventChannel.StreamHandler {
    /**
     * Non-null exactly while the receiver is registered, which onDetachedFromEngine relies on.
     */
    private var eventSink: EventChannel.EventSink? = null
    private lateinit var applicationContext: Context
    private lateinit var eventChannel: EventChannel

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events

        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG)
        intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        applicationContext.registerReceiver(this, intentFilter)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        applicationContext.unregisterReceiver(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = flutterPluginBinding.applicationContext
        eventChannel = EventChannel(
            flutterPluginBinding.binaryMessenger,
            "xyz.re.player.ex/HeadsetPlugChannel",
        )
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        eventChannel.setStreamHandler(null)
        // Still listening: the receiver registered in onListen goes with the engine.
        if (eventSink != null) onCancel(null)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        when (action) {
            Intent.ACTION_HEADSET_PLUG -> {
                // The wired state extra is sent unchanged. A value of -1 marks a broadcast without
                // that extra, and such a broadcast is dropped.
                val state = intent.getIntExtra("state", -1)
                if (state != -1) {
                    eventSink?.success(state)
                }
            }
            BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED -> {
                val state =
                    intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)
                // With no listener, the broadcast is ignored.
                val eventSink = this.eventSink ?: return
                // Maps the Bluetooth states onto the wired values. Intermediate states, such as
                // connecting, return before anything is sent.
                eventSink.success(when(state) {
                    BluetoothProfile.STATE_CONNECTED -> 1
                    BluetoothProfile.STATE_DISCONNECTED -> 0
                    else -> return
                })
            }
        }
    }
}
