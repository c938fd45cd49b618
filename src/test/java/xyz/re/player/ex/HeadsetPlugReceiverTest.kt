/*
 * Broadcasts wired and Bluetooth headset intents and checks the HeadsetPlugChannel event stream.
 * Plugged and connected arrive as 1, and unplugged and disconnected arrive as 0. Other Bluetooth
 * states, and a wired plug without a state, send nothing. Nothing arrives after cancel.
 */
package xyz.re.player.ex

import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeadsetPlugReceiverTest {
    private val dart = Dart()

    private fun send(intent: Intent) {
        // The looper is idled after sending, so the receiver and its event run before the next
        // step.
        dart.activity.sendBroadcast(intent)
        dart.idle()
    }

    private fun bluetooth(state: Int) = send(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, state))

    @Test
    fun wiredAndBluetoothHeadsetsStreamPluggedAndUnplugged() {
        val events = dart.events("HeadsetPlugChannel")
        send(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        send(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        bluetooth(BluetoothProfile.STATE_CONNECTED)
        bluetooth(BluetoothProfile.STATE_DISCONNECTED)
        assertEquals(listOf(1, 0, 1, 0), events)
        // cancel ends the stream, so the next connection adds no fifth event.
        dart.call("HeadsetPlugChannel", "cancel")
        bluetooth(BluetoothProfile.STATE_CONNECTED)
        assertEquals(4, events.size)
    }

    @Test
    fun otherBluetoothStatesAndAWiredPlugWithoutStateAreDropped() {
        val events = dart.events("HeadsetPlugChannel")
        bluetooth(BluetoothProfile.STATE_CONNECTING)
        bluetooth(BluetoothProfile.STATE_DISCONNECTING)
        // Without the "state" extra, the broadcast is dropped rather than sent.
        send(Intent(Intent.ACTION_HEADSET_PLUG))
        assertEquals(listOf<Any>(), events)
    }
}
