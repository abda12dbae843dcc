/*
 * Drives SettingsActivity and checks that each setting reaches SharedHelper, the alarm and the
 * pills table. It also checks that MainActivity's month reloads once the settings result is handed
 * back. pillType opens PillsTypeDialog, fills both fields and clicks done, then returns the dialog
 * so a test can see whether it stayed open. The settings activity is built lazily, so setCycle
 * runs before the activity reads the saved values.
 */
package altarix.ladypillreminder

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import altarix.ladypillreminder.helpers.SharedHelper
import altarix.ladypillreminder.month.MonthAdapter.ViewTypes
import altarix.ladypillreminder.month.MonthFragment
import altarix.ladypillreminder.room.Database
import altarix.ladypillreminder.room.models.DateModel
import altarix.ladypillreminder.room.models.PillModel
import altarix.ladypillreminder.settings.PillsTypeDialog
import altarix.ladypillreminder.settings.SettingsActivity
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTestBase() {
    private val settings by lazy { Robolectric.buildActivity(SettingsActivity::class.java).setup().get() }

    private fun label(id: Int) = settings.findViewById<TextView>(id).text.toString()

    private fun pillType(active: String, rest: String): PillsTypeDialog {
        settings.click(R.id.settingsPillTypeContainer)
        // Takes the newest PillsTypeDialog, since one left open by an earlier refused entry can
        // still be in the list.
        val dialog = settings.supportFragmentManager.fragments.filterIsInstance<PillsTypeDialog>().last()
        dialog.requireView().apply {
            findViewById<TextView>(R.id.sdPeriodActivePills).text = active
            findViewById<TextView>(R.id.sdPeriodRestDays).text = rest
            findViewById<View>(R.id.sdDone).performClick()
        }
        ShadowLooper.idleMainLooper()
        return dialog
    }

    @Test
    fun settingsChangeTheCycleAndTheMonthReloads() {
        val today = DateTime.now()
        setCycle(today.withDayOfMonth(2))
        Database.pillsDao.insert(PillModel(date = DateModel(0, 2, today.monthOfYear, today.year), isAchieved = true))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val month = main.get().supportFragmentManager.findFragmentById(R.id.hostFragment) as MonthFragment
        // Waits until day 2, stored as taken, shows TAKEN, so the later change to DAY proves a
        // reload.
        waitFor { month.monthAdapter.itemCount > 0 && month.monthAdapter.getItemViewType(1) == ViewTypes.TAKEN.ordinal }

        main.get().click(R.id.abMoreButton)
        clickPopupItem(app.getString(R.string.settings))
        // The request is kept so that its result can be handed back to MainActivity below.
        val request = shadowOf(main.get()).nextStartedActivityForResult.intent
        assertEquals(SettingsActivity::class.java.name, request.component!!.className)

        settings.click(R.id.settingsDateContainer)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePickerDialog months count from 0, hence monthOfYear - 1; the start moves to day
            // 3.
            updateDate(today.year, today.monthOfYear - 1, 3)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
        assertEquals(today.withDayOfMonth(3).toLocalDate(), DateTime(SharedHelper.getStartDate()).toLocalDate())

        settings.click(R.id.settingsNotifyContainer)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 45)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        ShadowLooper.idleMainLooper()
        assertEquals(7 to 45, SharedHelper.getNotifyTime().let { it.hours to it.minutes })
        // The new time also moves the reminder alarm to 7:45.
        assertEquals(7 to 45, DateTime(reminderAlarm()!!.triggerAtTime).let { it.hourOfDay to it.minuteOfHour })

        pillType("24", "4")
        assertEquals("24/4", label(R.id.settingsPillTypeText))

        settings.click(R.id.settingsClearContainer)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Clearing the data deletes the stored row for day 2.
        assertEquals(null, Database.pillsDao.getPillByDateSync(2, today.monthOfYear, today.year))

        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)
        shadowOf(main.get()).receiveResult(request, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        // With the start now on day 3, day 2 lies before it (DAY) and day 3 is a pill day. With 24
        // active days, days 3 to 26 are pill days, so position 26 (day 27) is the first rest day.
        waitFor { month.monthAdapter.getItemViewType(1) == ViewTypes.DAY.ordinal }
        assertEquals(ViewTypes.NOT_TAKEN.ordinal, month.monthAdapter.getItemViewType(2))
        assertEquals(ViewTypes.REST.ordinal, month.monthAdapter.getItemViewType(26))
    }

    @Test
    fun pillTypeIgnoresBlankFieldsRefusesZeroActiveDaysAndStoresZeroRestDays() {
        setCycle(DateTime.now(), active = 21, rest = 7)
        // A blank field leaves the dialog open and keeps the saved 21/7. Zero active days keeps
        // the dialog open with error_positive. 28/0 is saved, with zero rest days.
        assertTrue(pillType("", "7").isAdded)
        assertEquals("21/7", label(R.id.settingsPillTypeText))

        assertTrue(pillType("0", "7").isAdded)
        assertEquals(settings.getString(R.string.error_positive), ShadowToast.getTextOfLatestToast())

        pillType("28", "0")
        assertEquals("28/0", label(R.id.settingsPillTypeText))
        assertEquals(0, SharedHelper.getPeriodInfo().restDays)
    }
}
