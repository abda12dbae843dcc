package altarix.ladypillreminder.other

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import org.joda.time.DateTime
import altarix.ladypillreminder.MainActivity
import altarix.ladypillreminder.R
import altarix.ladypillreminder.room.models.PillModel

/**
 * Extension function for showing toast
 */
fun Context.showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * Extension function for cast to MainActivity
 */
fun Activity.toMainActivity() = this as? MainActivity

/**
 * Extension function for animate click
 */
fun View.animateClick() {
    // Scales up to 1.3 and back to 1 on both axes, 300 ms in total.
    ObjectAnimator.ofFloat(this, View.SCALE_X, 1f, 1.3f, 1f).also { scaleX ->
        val scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1f, 1.3f, 1f)

        AnimatorSet().apply {
            duration = 300
            playTogether(scaleX, scaleY)
        }.start()
    }
}

/**
 * Extension function for make view visibility gone
 */
fun View.hide() {
    this.visibility = View.GONE
}

/**
 * Extension function for make view visible with fade in
 */
fun View.fadeReveal() {
    // The view is made visible first so the fade shows, and alpha always starts from 0.
    show()
    ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).setDuration(300).start()
}

/**
 * Extension function for make view visibility visible
 */
fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * Extension function for make view visibility invisible
 */
fun View.makeInvisible() {
    this.visibility = View.INVISIBLE
}

/**
 * Extension function for bounce view
 */
fun View.animateBounceInfinity() {
    // Repeats with no end: each 1 → 1.5 → 1 cycle takes 300 ms on both axes.
    ObjectAnimator.ofFloat(this, View.SCALE_X, 1f, 1.5f, 1f).apply {
        duration = 300
        repeatCount = ObjectAnimator.INFINITE
    }.also { scaleX ->
        val scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1f, 1.5f, 1f)
        scaleY.duration = 300
        scaleY.repeatCount = ObjectAnimator.INFINITE

        AnimatorSet().apply {
            playTogether(scaleX, scaleY)
        }.start()
    }
}

/**
 * Extension function for show PopupMenu on PillCard
 */
fun Context.showPillPopup(view: View, pillModel: PillModel?, onClick: (item: PillPopupItem) -> Unit) {
    // With a null pillModel the menu offers to add a note and to set the pill as taken.
    PopupMenu(this, view)
            .apply {
                // item id 1 is the note entry, item id 2 toggles the taken state
                menu.add(1,
                         1,
                         1,
                         if (pillModel?.note == null) getString(R.string.add_note) else getString(R.string.edit_note))
                menu.add(1,
                         2,
                         1,
                         if (pillModel?.isAchieved == true) getString(R.string.set_not_taken) else getString(R.string.set_taken))

                setOnMenuItemClickListener {
                    // Any id other than 1 maps to CHANGE_TAKEN. Returning true marks the click as
                    // handled.
                    onClick(when (it.itemId) {
                                1 -> PillPopupItem.NOTE
                                else -> PillPopupItem.CHANGE_TAKEN
                            })
                    true
                }
                show()

            }
}

/**
 * Extension function for show MainActivity settings menu
 */
fun Context.showSettingPopup(view: View, onClick: (id: Int) -> Unit) {
    PopupMenu(this, view)
            .apply {
                inflate(R.menu.main_menu)

                setOnMenuItemClickListener {
                    // Passes the raw menu item id from R.menu.main_menu to the caller.
                    onClick(it.itemId)
                    true
                }
                show()
            }

}

/**
 * Extension function for round doubles
 */
fun Double.round(places: Int): Double {
    // A negative places value throws IllegalArgumentException.
    require(places >= 0)

    // BigDecimal.valueOf uses the decimal string of the double, so 2.345.round(2) gives 2.35 with
    // HALF_UP.
    return BigDecimal.valueOf(this).setScale(places, RoundingMode.HALF_UP).toDouble()
}

/**
 * Method for create and return Calendar from day, month, year, hour and minutes
 */
fun getCalendar(day: Int, month: Int, year: Int, hour: Int, minutes: Int): Calendar {
    // Month is passed straight to Calendar.MONTH, so it must be zero-based, unlike the DAO month.
    // Seconds and milliseconds keep the current time's values.
    return Calendar.getInstance().also { currentCalendar ->
        currentCalendar.set(Calendar.DAY_OF_MONTH, day)
        currentCalendar.set(Calendar.MONTH, month)
        currentCalendar.set(Calendar.YEAR, year)
        currentCalendar.set(Calendar.HOUR_OF_DAY, hour)
        currentCalendar.set(Calendar.MINUTE, minutes)
    }
}

/**
 * Method for create and return DateTime of today with the current hour and minutes
 */
fun getDateTimeInstance() = Calendar.getInstance().run {
    DateTime()
            .withHourOfDay(get(Calendar.HOUR_OF_DAY))
            .withMinuteOfHour(get(Calendar.MINUTE))
}

/**
 * Logging hook, does nothing in this build
 */
fun Any.log(message: String) {
}

/**
 * Logging hook with the caller named first, as the helpers and receivers call it
 */
@JvmName("logFrom")
fun log(caller: Any, message: String) = caller.log(message)
