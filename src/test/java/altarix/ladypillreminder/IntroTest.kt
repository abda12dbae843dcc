/*
 * Drives the first run end to end. MainActivity is set up, and the IntroActivity it starts for a
 * result is built from that same intent. Each intro screen is then passed by clicks, while the
 * navigation graph's current destination is checked. At the end, SharedHelper and the scheduled
 * alarm show what the intro stored. openIntro must run first, because screen, fillPeriod and the
 * click helpers all use the intro it sets.
 */
package altarix.ladypillreminder

import android.app.Activity
import android.content.ComponentName
import altarix.ladypillreminder.helpers.SharedHelper
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class IntroTest : AppTestBase() {
    private val main = Robolectric.buildActivity(MainActivity::class.java)
    private lateinit var intro: IntroActivity

    private fun openIntro() {
        main.setup()
        ShadowLooper.idleMainLooper()
        // The intro has to be the next activity MainActivity started for a result, and its intent
        // is reused so the intro gets exactly what MainActivity sent.
        val started = shadowOf(main.get()).nextStartedActivityForResult
        assertEquals(IntroActivity::class.java.name, started.intent.component!!.className)
        intro = Robolectric.buildActivity(IntroActivity::class.java, started.intent).setup().get()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the destination id from the host's NavController, which is how these tests tell which
     * intro screen is showing.
     */
    private fun screen() = (intro.supportFragmentManager.findFragmentById(R.id.introHost) as NavHostFragment)
        .navController.currentDestination!!.id

    private fun fillPeriod(active: String, rest: String) {
        intro.type(R.id.introPeriodActivePills, active)
        intro.type(R.id.introPeriodRestDays, rest)
        intro.click(R.id.introPeriodDone)
    }

    @Test
    fun firstRunWalksTheIntroThenShowsTheMonth() {
        openIntro()
        assertEquals(R.id.welcomeFragment, screen())
        intro.click(R.id.welcomeStart)
        intro.click(R.id.introDateDone)
        fillPeriod("21", "7")
        assertEquals(R.id.introNotifyFragment, screen())
        intro.click(R.id.introNotifyDone)

        assertTrue(intro.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(intro).resultCode)
        assertFalse(SharedHelper.isFirstLaunch())
        assertEquals(21 to 7, SharedHelper.getPeriodInfo().let { it.activeDays to it.restDays })
        assertEquals(DateTime.now().toLocalDate(), DateTime(SharedHelper.getStartDate()).toLocalDate())
        assertTrue(SharedHelper.getNotifyTime(app).hours >= 0)
        assertNotNull(reminderAlarm())

        val days = main.get().findViewById<RecyclerView>(R.id.monthRecyclerView).adapter!!
        // Before the result arrives the month has no days, so handing RESULT_OK back to
        // MainActivity is what makes it load them.
        assertEquals(0, days.itemCount)
        shadowOf(main.get()).receiveResult(intro.intent, Activity.RESULT_OK, null)
        waitFor { days.itemCount == DateTime.now().dayOfMonth().maximumValue }
    }

    @Test
    fun autoStartScreenComesWhenThePhoneHasThatSetting() {
        // Registering this auto-start settings activity makes the intro insert its extra screen
        // before the notify screen.
        val autoStart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(autoStart)
        openIntro()
        intro.click(R.id.welcomeStart)
        intro.click(R.id.introDateDone)
        fillPeriod("24", "4")
        assertEquals(R.id.introAutoStartFragment, screen())
        intro.click(R.id.asButtonYes)
        // Yes opens that settings activity and still moves on to the notify screen.
        assertEquals(autoStart, shadowOf(intro).nextStartedActivity.component)
        assertEquals(R.id.introNotifyFragment, screen())
    }

    @Test
    fun periodScreenRefusesEmptyFieldsAndZeroActiveDays() {
        openIntro()
        intro.click(R.id.welcomeStart)
        intro.click(R.id.introDateDone)
        // An empty field shows fill_all_fields and zero active days shows error_positive, and both
        // keep the period screen. Zero rest days is accepted and stored as 0.
        fillPeriod("21", "")
        assertEquals(intro.getString(R.string.fill_all_fields), ShadowToast.getTextOfLatestToast())
        fillPeriod("0", "7")
        assertEquals(intro.getString(R.string.error_positive), ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.introPeriodFragment, screen())
        fillPeriod("28", "0")
        assertEquals(R.id.introNotifyFragment, screen())
        assertEquals(0, SharedHelper.getPeriodInfo().restDays)
    }
}
