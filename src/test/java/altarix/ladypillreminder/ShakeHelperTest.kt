/*
 * Drives ShakeHelper with accelerometer events sent through Robolectric's shadow SensorManager and
 * counts listener calls. A 2.6 g push is ignored and 2.8 g fires once. Another shake within half a
 * second is dropped, but one after 510 ms fires again. onPause must leave the helper unregistered.
 */
package altarix.ladypillreminder

import android.hardware.Sensor
import android.hardware.SensorManager
import altarix.ladypillreminder.other.ShakeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

class ShakeHelperTest : AppTestBase() {
    @Test
    fun shakeOverTheThresholdCallsTheListenerNotTwiceWithinHalfASecond() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        val helper = ShakeHelper(app)
        var shakes = 0
        helper.addShakeListener { shakes++ }
        helper.onResume()
        // Puts the whole force on the x axis in m/s², so 2.8 g becomes about 27.46.
        val shake = { g: Float ->
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(floatArrayOf(g * SensorManager.GRAVITY_EARTH, 0f, 0f)).build())
        }

        Thread.sleep(510)
        shake(2.6f)
        assertEquals(0, shakes)
        shake(2.8f)
        assertEquals(1, shakes)
        shake(3f)
        assertEquals(1, shakes)
        Thread.sleep(510)
        shake(3f)
        assertEquals(2, shakes)

        helper.onPause()
        assertFalse(sensors.hasListener(helper))
    }
}
