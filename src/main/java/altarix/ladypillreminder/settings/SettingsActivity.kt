/*
 * Shows and edits the stored reminder settings: pill cycle, start date, notification time, and
 * clearing saved pill records. Each click listener opens a dialog, writes the chosen value through
 * App.sp (or deletes rows via App.db), refreshes the matching summary text through an init method,
 * then calls needUpdate. The init methods only copy stored values into views, so they run after
 * setContentView and again after every save.
 */
package altarix.ladypillreminder.settings

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.joda.time.DateTime
import altarix.ladypillreminder.App
import altarix.ladypillreminder.R
import altarix.ladypillreminder.other.log
import altarix.ladypillreminder.other.makeInvisible
import altarix.ladypillreminder.other.show
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@Suppress("PrivatePropertyName")
class SettingsActivity : AppCompatActivity() {

    private val dateFormatter = App.th.dateFormatter
    private val timeFormatter = App.th.timeFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        initToolbar()
        initDate()
        initNotifyTime()
        initPillType()

        findViewById<LinearLayout>(R.id.settingsPillTypeContainer).setOnClickListener {
            PillsTypeDialog.newInstance {
                // The summary refresh runs only after the new cycle is saved, so it reads the
                // value just stored.
                App.sp.savePeriodInfo(activeDays = it.activeDays, restDays = it.restDays)
                initPillType()
                needUpdate()
            }.show(supportFragmentManager, null)
        }

        findViewById<LinearLayout>(R.id.settingsDateContainer).setOnClickListener {
            val startDate = DateTime(App.sp.getStartDate())

            // The picker's month is zero-based while Joda's is one-based; picking March gives
            // month 2, stored as 3. DateTime() supplies the current time of day, so the stored
            // millis include the clock time of the pick.
            val dateListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->

                val newStartDate = DateTime()
                    .withDate(year, month + 1, day)

                App.sp.saveStartDate(newStartDate.millis)
                initDate()
                needUpdate()
            }

            DatePickerDialog(
                this,
                dateListener,
                startDate.year,
                startDate.monthOfYear - 1,
                startDate.dayOfMonth
            ).show()

        }

        findViewById<LinearLayout>(R.id.settingsNotifyContainer).setOnClickListener {
            val notifyTime = App.sp.getNotifyTime()
            // Only hour and minute are replaced; the other fields keep the current moment, and
            // only hour and minute are read back.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, notifyTime.hours)
            calendar.set(Calendar.MINUTE, notifyTime.minutes)

            val timeListener = TimePickerDialog.OnTimeSetListener { timePicker, hours, minutes ->
                log(this, "hour is: $hours")
                App.sp.saveNotifyTime(hours, minutes)
                initNotifyTime()

                // Notifications are rescheduled only after the new time has been saved.
                App.nh.setInitialNotifications()
                needUpdate()
            }

            TimePickerDialog(
                this,
                timeListener,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                Locale.getDefault() != Locale.US
            ).show()
        }

        findViewById<LinearLayout>(R.id.settingsClearContainer).setOnClickListener {
           MaterialAlertDialogBuilder(this)
               .setTitle(getString(R.string.clear_title))
               .setMessage(getString(R.string.clear_message))
               .setPositiveButton(R.string.yes) { dialog, which ->
                   App.db.pillsDao.deleteAll()
                   needUpdate()
               }
               .setNegativeButton(R.string.no){ _, _ ->  }
               .show()
        }

    }

    private fun initToolbar() {
        findViewById<ImageButton>(R.id.abMoreButton).makeInvisible()
        findViewById<ImageButton>(R.id.abBackButton).apply {
            show()
            setOnClickListener { onBackPressed() }
        }
        findViewById<TextView>(R.id.abTitle).text = getString(R.string.settings)
    }


    fun initDate() {
        val startDate = DateTime(App.sp.getStartDate())
        findViewById<TextView>(R.id.settingsDateText).text =
            dateFormatter.format(startDate.toDate())
    }

    fun initPillType() {
        val periodInfo = App.sp.getPeriodInfo()
        // Shown as active days and rest days joined by a slash, for example "21/7".
        findViewById<TextView>(R.id.settingsPillTypeText).text =
            "${periodInfo.activeDays}/${periodInfo.restDays}"
    }

    fun initNotifyTime() {
        val notifyTime = App.sp.getNotifyTime()
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, notifyTime.hours)
        calendar.set(Calendar.MINUTE, notifyTime.minutes)
        findViewById<TextView>(R.id.settingsNotifyText).text =
            timeFormatter.format(Date(calendar.timeInMillis))
    }

    /**
     * Safe to call repeatedly: each call sets the same OK result, and the caller receives it only
     * when this activity finishes.
     */
    fun needUpdate() {
        // App.th is re-initialised on every settings change; the date and time formatters above
        // were read from it when this activity was created.
        App.th.init()
        val intent = Intent().apply {
            putExtra(IS_UPDATE_NEEDED, true)
        }
        setResult(RESULT_OK, intent)
    }

    companion object {
        const val IS_UPDATE_NEEDED = "isUpdateNeeded"
    }
}
