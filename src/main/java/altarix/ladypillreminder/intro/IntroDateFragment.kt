/*
 * Collects the first pill date and the daily reminder time on the step reached from the welcome
 * screen. The date lives in a Joda DateTime and the time in a Calendar. Each picker dialog updates
 * its field and then refreshes the matching label through setDate or setTime. Nothing is stored
 * until Done, which writes the hour, minute and start date to App.sp and then moves on to the
 * period screen.
 */
package altarix.ladypillreminder.intro

import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.TimePickerDialog
import android.app.TimePickerDialog.OnTimeSetListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.navigation.fragment.findNavController
import org.joda.time.DateTime
import altarix.ladypillreminder.App
import altarix.ladypillreminder.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Fragment for selecting the first date
 */
class IntroDateFragment : BaseIntroFragment() {
    /**
     * Holds the chosen date and starts at the current moment, so it always carries a time of day
     * as well as a date.
     */
    private var calendar = DateTime.now()
    /**
     * Holds the reminder time. Only HOUR_OF_DAY and MINUTE are ever read or set, so its date part
     * and seconds are never used.
     */
    private var time = Calendar.getInstance()

    /**
     * Both formatters are taken from App.th when the fragment is constructed, not on each update.
     */
    private val dateFormatter: SimpleDateFormat = App.th.dateFormatter
    private val timeFormatter: SimpleDateFormat = App.th.timeFormatter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // back goes to the previous intro screen
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            // Passing this fragment as lifecycle owner makes the dispatcher call this only while
            // the fragment is started, and drop it when the fragment is destroyed.
            override fun handleOnBackPressed() {
                findNavController().popBackStack()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_intro_date, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fields outlive the view, so a recreated view shows the previously picked date and
        // time again rather than the current moment.
        setDate()
        view.findViewById<TextView>(R.id.introDatePicker)
            .setOnClickListener {
                showDatePicker()
            }

        setTime()
        view.findViewById<TextView>(R.id.introTimePicker)
            .setOnClickListener {
                showTimePicker()
            }

        view.findViewById<Button>(R.id.introDateDone)
            .setOnClickListener {
                // Only hour and minute are stored for the reminder. The start date is stored as
                // epoch millis of the DateTime, which includes its time of day.
                App.sp.saveNotifyTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))
                App.sp.saveStartDate(calendar.millis)

                findNavController().navigate(IntroDateFragmentDirections.actionIntroDateFragmentToIntroPeriodFragment())
            }
    }

    private fun showDatePicker() {
        // DatePicker months count from zero and Joda months from one, hence the +1 in the listener
        // and the -1 for the initial value. For example, picking March gives monthOfYear 2, which
        // becomes Joda month 3. The new DateTime() keeps the current time of day in the default
        // zone.
        DatePickerDialog(
            requireContext(),
            OnDateSetListener { view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                calendar = DateTime().withDate(year, monthOfYear + 1, dayOfMonth)
                setDate()
            },
            calendar.year,
            calendar.monthOfYear - 1,
            calendar.dayOfMonth
        ).show()
    }

    private fun showTimePicker() {
        // The last argument turns on 24-hour mode for every default locale except exactly
        // Locale.US. For example, en_GB gets a 24-hour clock and en_US gets AM/PM.
        TimePickerDialog(
            requireContext(),
            OnTimeSetListener { view, hourOfDay, minute ->
                time.set(Calendar.HOUR_OF_DAY, hourOfDay)
                time.set(Calendar.MINUTE, minute)
                setTime()
            },
            time.get(Calendar.HOUR_OF_DAY),
            time.get(Calendar.MINUTE),
            Locale.getDefault() != Locale.US
        ).show()
    }

    /**
     * Both label setters reach the view through safe calls, so a call made while no view exists
     * does nothing. The Joda value is turned into a java.util.Date because the formatter is a
     * SimpleDateFormat.
     */
    private fun setDate() {
        view?.findViewById<TextView>(R.id.introDatePicker)
            ?.text = dateFormatter.format(Date(calendar.millis))
    }

    private fun setTime() {
        view?.findViewById<TextView>(R.id.introTimePicker)
            ?.text = timeFormatter.format(Date(time.timeInMillis))
    }
}
