package altarix.ladypillreminder.other

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

/**
 * Turns accelerometer readings into a shake callback. onResume registers this listener and onPause
 * unregisters it, so the host must call them in pairs. Each reading is scaled to units of gravity.
 * When the vector's length exceeds the threshold and 500 ms have passed since the last accepted
 * shake, the stored listener runs. With a null context no sensor manager exists, and nothing is
 * registered.
 */
class ShakeHelper(context: Context?) : SensorEventListener {

    private val SHAKE_TRESHOLD = 2.7
    /**
     * This starts at construction time, so a shake in the first 500 ms is ignored.
     */
    private var lastShakeTime: Long = System.currentTimeMillis()
    private val shakeSlopTime = 500 // milliseconds
    private var onShakeListener: (() -> Unit)? = null

    private var mSensorManager: SensorManager? = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private var accelerometer = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

    /**
     * Only one listener is kept, and a later call replaces it.
     */
    fun addShakeListener(listener: () -> Unit) {
        onShakeListener = listener
    }

    fun onResume() {
        log("shake registered")

        mSensorManager?.apply {
            registerListener(this@ShakeHelper, accelerometer, SensorManager.SENSOR_DELAY_UI)
        }
    }

    fun onPause() {
        log("shake unregistered")

        mSensorManager?.apply {
            unregisterListener(this@ShakeHelper)
        }
    }

    override fun onSensorChanged(event: SensorEvent?) {
       log("isShakeListenerAttacked: ${onShakeListener != null}, isEventNull: ${event == null}")

        if (onShakeListener == null) return

        if (event == null) return

        val gX = event.values[0] / SensorManager.GRAVITY_EARTH
        val gY = event.values[1] / SensorManager.GRAVITY_EARTH
        val gZ = event.values[2] / SensorManager.GRAVITY_EARTH

        // gForce will be close to 1 when there is no movement.
        val gForce = sqrt(gX * gX + gY * gY + gZ * gZ)

        // For example, readings of (0, 0, 29.4) m/s² give about 3 g, which is above 2.7, while a
        // device at rest gives about 1 g.
        if (gForce > SHAKE_TRESHOLD) {
            val now = System.currentTimeMillis()
            // ignore shake events too close to each other (500ms)
            if (lastShakeTime + shakeSlopTime > now) {
                return
            }

            lastShakeTime = now

            onShakeListener?.invoke()
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

}
