/*
 * Shows a video surface in a system overlay window that the user can drag, pinch-resize and tap,
 * and reports its events over a Flutter MethodChannel. attachListeners wires the touch, surface,
 * button and seek bar callbacks. showPopup then adds the inflated popup to the WindowManager,
 * sized from the screen and the aspect ratio, and sends the user to the home screen. The surface
 * callbacks hand a native global pointer to the channel's other side and free it once that side
 * answers surface destruction with success. Every resize and move edits the one shared
 * layoutParams object, so size and position changes build on each other.
 */
package app.device.system

import android.content.Context
import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.PorterDuff
import android.os.Build
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.core.view.GestureDetectorCompat
import io.flutter.plugin.common.MethodChannel
import xyz.lhtls.mpv_client.MPVJniUtils
import xyz.re.player.ex.MainActivity
import xyz.re.player.ex.R

internal class FloatingVideoController(
    val context: Context,
    val channel: MethodChannel,
) : View.OnTouchListener {
    /**
     * Pointer for the current surface from MPVJniUtils.newGlobalNativePtr; stays zero until the
     * first surfaceCreated.
     */
    private var _surfacePtr: Long = 0
    /**
     * Set by a long press so that the matching ACTION_UP sends the speed reset; cleared again
     * there.
     */
    private var longPressed = false
    /**
     * Window offsets from layoutParams captured on ACTION_DOWN, used as the base for drag moves.
     */
    private var startX = 0
    private var startY = 0
    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; ACTION_MOVE subtracts these to get the
     * drag distance.
     */
    private var startRawX = 0f
    private var startRawY = 0f

    private val windowManager by lazy { context.getSystemService(Context.WINDOW_SERVICE) as WindowManager }

    /**
     * addView and every updateViewLayout call pass this same instance, so each change to size or
     * offset persists into later updates.
     */
    private val layoutParams =
        WindowManager.LayoutParams().apply {
            // Overlay windows use TYPE_APPLICATION_OVERLAY from API 26 and TYPE_SYSTEM_ALERT below
            // it.
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            // Not focusable, so key input goes to the window behind the popup, while touches on
            // the popup still reach onTouch.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            format = PixelFormat.OPAQUE
            // With BOTTOM|END gravity, x and y are offsets from the bottom-right corner, growing
            // leftward and upward, which is why the drag code subtracts the finger movement.
            gravity = Gravity.BOTTOM or Gravity.END
        }

    private val popupView = View.inflate(context, R.layout.video_popup_view, null)
    private val closeButton: ImageButton = popupView.findViewById(R.id.close_button)
    private val backButton: ImageButton = popupView.findViewById(R.id.back_button)
    private val seekBar: SeekBar = popupView.findViewById(R.id.video_popup_seek_bar)

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            // Sends the new surface size in pixels as a map with "width" and "height" keys.
            channel.invokeMethod(
                "onSurfaceChanged",
                hashMapOf("width" to width, "height" to height),
            )
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            // The global pointer is kept until the other side confirms surface destruction;
            // NativePtrResult frees that surface's pointer on success.
            _surfacePtr = MPVJniUtils.newGlobalNativePtr(holder.surface)
            channel.invokeMethod("onSurfaceCreated", _surfacePtr)
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // NativePtrResult deletes the pointer only when the other side replies with success;
            // an error or notImplemented reply does not delete it.
            channel.invokeMethod("onSurfaceDestroyed", null, NativePtrResult(_surfacePtr))
        }
    }

    /**
     * Removes the popup and picks the event name for the close or back button; any other view id
     * returns before the channel is called. The back button also relaunches MainActivity, and
     * FLAG_ACTIVITY_NEW_TASK lets that start work from a non-activity context.
     */
    private fun onClick(view: View): Unit = channel.invokeMethod(
        when (view.id) {
            R.id.close_button -> {
                windowManager.removeView(popupView)
                "onViewClose"
            }

            R.id.back_button -> {
                windowManager.removeView(popupView)
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
                "onViewBack"
            }

            else -> return
        },
        null,
    )

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only user drags are forwarded, because setProgressAndMax and showPopup also fire
            // this callback, with fromUser false.
            if (fromUser) {
                channel.invokeMethod("onProgressChanged", progress)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

        override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
    }

    private val scaleListener = object : ScaleGestureDetector.OnScaleGestureListener {
        // Multiplies the current popup size by the gesture factor and clamps it to the screen,
        // keeping proportions. Example: a 1200x600 popup with factor 1.5 gives 1800x900; on a
        // 1080x2340 screen, 1800 > 1080 makes the height 900*1080/1800 = 540 and the width 1080,
        // and 540 fits, so 1080x540 is applied.
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val size = Point()
            windowManager.defaultDisplay.getSize(size)
            val maxWidth = size.x
            val maxHeight = size.y

            val scaleFactor = detector.scaleFactor
            val newWidth = (popupView.width * scaleFactor).toInt()
            val newHeight = (popupView.height * scaleFactor).toInt()

            var finalWidth = newWidth
            var finalHeight = newHeight

            // Keep the scaled popup within the screen, preserving its proportions.
            if (newWidth > maxWidth) { finalHeight = finalHeight * maxWidth / newWidth; finalWidth = maxWidth }
            // Integer math truncates, so repeated clamping can lose a pixel from the other side.
            if (finalHeight > maxHeight) { finalWidth = finalWidth * maxHeight / finalHeight; finalHeight = maxHeight }

            windowManager.updateViewLayout(
                popupView,
                layoutParams.also {
                    it.width = finalWidth
                    it.height = finalHeight
                },
            )
            // Returning true resets the detector's base span, so the next factor is relative to
            // this step and is applied to the already resized popup.
            return true
        }

        // The detector only goes on to deliver onScale for this gesture if this returns true.
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean = true

        override fun onScaleEnd(detector: ScaleGestureDetector) = Unit
    }

    private fun sendPlayPause() = channel.invokeMethod("onPlayPause", null)
    private fun sendResetSpeed() = channel.invokeMethod("onResetPlaybackSpeed", null)
    private fun sendSpeedUp() = channel.invokeMethod("onUpPlaybackSpeed", null)

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // closeButton and seekBar copy backButton's new visibility, so all three controls show or
        // hide together.
        override fun onSingleTapConfirmed(e: MotionEvent) = true.also {
            backButton.visibility = if (backButton.visibility == View.GONE) View.VISIBLE else View.GONE
            closeButton.visibility = backButton.visibility
            seekBar.visibility = backButton.visibility
        }

        override fun onDoubleTap(event: MotionEvent) = true.also { sendPlayPause() }

        // Speed stays raised until the finger lifts; onTouch sends the reset on ACTION_UP.
        override fun onLongPress(e: MotionEvent) = Unit.also {
            longPressed = true
            sendSpeedUp()
        }
    }

    private val scaleDetector = ScaleGestureDetector(context, scaleListener)
    private val gestureDetector = GestureDetectorCompat(context, gestureListener)

    /**
     * Both detectors see every event first; the drag is handled here. Other actions, such as
     * ACTION_CANCEL or a second finger's ACTION_POINTER_DOWN, return false.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = layoutParams.x
                startY = layoutParams.y
                startRawX = event.rawX
                startRawY = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                // While pinching, the window is not moved, so a two-finger gesture only resizes
                // it.
                if (scaleDetector.isInProgress) return true
                val dx = event.rawX - startRawX
                val dy = event.rawY - startRawY
                windowManager.updateViewLayout(
                    popupView,
                    layoutParams.also {
                        // Example: with the window at x=40, y=100 and the finger moved 30 px right
                        // and 20 px down, the result is x=10, y=80, which moves the window right
                        // and down.
                        it.x = startX - dx.toInt()
                        it.y = startY - dy.toInt()
                    },
                )
            }

            MotionEvent.ACTION_UP -> {
                if (longPressed) {
                    sendResetSpeed()
                    longPressed = false
                }
            }

            else -> return false
        }

        return true
    }

    private fun removePopupView() {
        // A view with no window reports GONE, so calling dismiss again does not reach removeView.
        if (popupView.windowVisibility != View.GONE) {
            windowManager.removeView(popupView)
        }
    }

    /**
     * Call this before showPopup, because a SurfaceHolder callback added after the surface exists
     * does not receive surfaceCreated for it.
     */
    fun attachListeners() {
        popupView.setOnTouchListener(this)
        popupView.findViewById<SurfaceView>(R.id.video_popup_surface).holder.addCallback(surfaceCallback)
        closeButton.setOnClickListener { onClick(it) }
        backButton.setOnClickListener { onClick(it) }
        seekBar.setOnSeekBarChangeListener(seekBarListener)
    }

    fun setProgressAndMax(progress: Int, max: Int) {
        // max is set first so that progress is not clamped to the old max.
        seekBar.max = max
        seekBar.progress = progress
    }

    /**
     * Keeps the longer side and recomputes the other. Example: an 800x450 view given 4/3 becomes
     * 600x450, and a 450x800 view given 0.75 becomes 450x600. Exact equality with the current
     * ratio skips the update.
     */
    fun setAspectRatio(aspectRatio: Double) {
        val viewWidth = popupView.width
        val viewHeight = popupView.height
        val currentAspectRatio = viewWidth.toDouble() / viewHeight
        if (currentAspectRatio == aspectRatio) return

        windowManager.updateViewLayout(
            popupView,
            layoutParams.also {
                if (currentAspectRatio > 1.0) {
                    it.width = (viewHeight * aspectRatio).toInt()
                    it.height = viewHeight
                } else {
                    it.width = viewWidth
                    it.height = (viewWidth / aspectRatio).toInt()
                }
            },
        )
    }

    fun dismiss() = removePopupView()

    /**
     * The seek bar thumb takes primaryColor and the progress drawable takes secondaryColor, each
     * with SRC_ATOP so the drawable's shape keeps the new colour. The popup's shorter-screen-axis
     * side is 0.465 of the screen. Example: on a 1080x2340 portrait screen at 16/9, the width is
     * 502 and the height is 282.
     */
    fun showPopup(aspectRatio: Double, progress: Int, max: Int, primaryColor: Int, secondaryColor: Int) {
        seekBar.max = max
        seekBar.progress = progress

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            seekBar.thumb.colorFilter = BlendModeColorFilter(primaryColor, BlendMode.SRC_ATOP)
            seekBar.progressDrawable.colorFilter = BlendModeColorFilter(secondaryColor, BlendMode.SRC_ATOP)
        } else {
            @Suppress("DEPRECATION")
            seekBar.thumb.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)

            @Suppress("DEPRECATION")
            seekBar.progressDrawable.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_ATOP)
        }

        val screenSize = Point()
        windowManager.defaultDisplay.getSize(screenSize)

        val maxWidth = screenSize.x
        val maxHeight = screenSize.y

        windowManager.addView(
            popupView,
            layoutParams.also {
                if (maxWidth > maxHeight) {
                    it.height = (maxHeight * 0.465).toInt()
                    it.width = (it.height * aspectRatio).toInt()
                } else {
                    it.width = (maxWidth * 0.465).toInt()
                    it.height = (it.width / aspectRatio).toInt()
                }
            },
        )
        // The home intent moves the app's task to the background, leaving only the overlay over
        // the launcher.
        context.startActivity(
            Intent().apply {
                action = Intent.ACTION_MAIN
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addCategory(Intent.CATEGORY_HOME)
            },
        )
    }

    /**
     * Reply handler for onSurfaceDestroyed that deletes the given global pointer only when the
     * reply is success.
     */
    class NativePtrResult(private val surfacePtr: Long) : MethodChannel.Result {
        override fun success(result: Any?) = MPVJniUtils.deleteGlobalNativePtr(surfacePtr)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
        override fun notImplemented() = Unit
    }
}
