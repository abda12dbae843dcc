/*
 * Wraps one private SharedPreferences file holding the pill start date, the notification time, the
 * active and rest day counts and a first-launch flag. init must run before the savers and the
 * getters without a Context, since they use the lateinit prefs field. The overloads that take a
 * Context open the same file directly and work without init. Writes go through the KTX edit block,
 * which applies them asynchronously.
 */
package altarix.ladypillreminder.helpers

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

//Saves user's start date and notification time
//Saves first app's launch
object SharedHelper {
    private const val sharedName = "pilly_prefs"
    //Shared preferences constants
    private const val SHARED_START_DATE = "start_date"
    private const val SHARED_NOTIFY_HOURS = "notify_hours"
    private const val SHARED_NOTIFY_MINUTES = "notify_minutes"
    private const val SHARED_ACTIVE_DAYS = "active_pills_days"
    private const val SHARED_REST_DAYS = "rest_days"
    private const val SHARED_FIRST = "first_launch"

    /**
     * Set only by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE)
    }

    fun saveStartDate(startDate: Long) {
        prefs.edit {
            putLong(SHARED_START_DATE, startDate)
        }
    }

    /**
     * Returns 0 when no start date has been saved.
     */
    fun getStartDate() = prefs.getLong(SHARED_START_DATE, 0L)
    fun getStartDate(context: Context): Long {
        val localPrefs = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE)
        return localPrefs.getLong(SHARED_START_DATE, 0L)
    }

    fun saveNotifyTime(hours: Int, minutes: Int) {
        prefs.edit {
            putInt(SHARED_NOTIFY_HOURS, hours)
            putInt(SHARED_NOTIFY_MINUTES, minutes)
        }
    }

    /**
     * Unset values read as 0, giving 0:00, while the Context overload reports unset fields as -1.
     */
    fun getNotifyTime() =
        NotifyTimeModel(prefs.getInt(SHARED_NOTIFY_HOURS, 0), prefs.getInt(SHARED_NOTIFY_MINUTES, 0))

    fun getNotifyTime(context: Context): NotifyTimeModel {
        val localPrefs = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE)
        return NotifyTimeModel(localPrefs.getInt(SHARED_NOTIFY_HOURS, -1), localPrefs.getInt(SHARED_NOTIFY_MINUTES, -1))
    }

    fun firstLaunchAchieved() {
        prefs.edit {
            putBoolean(SHARED_FIRST, false)
        }
    }
    /**
     * Defaults to true, so this returns true until firstLaunchAchieved stores false.
     */
    fun isFirstLaunch() = prefs.getBoolean(SHARED_FIRST, true)

    fun savePeriodInfo(activeDays: Int? = null, restDays: Int? = null) {
        prefs.edit {
            // A missing value means "leave unchanged", so either value can be updated alone.
            if (activeDays != null)
                putInt(SHARED_ACTIVE_DAYS, activeDays)
            if (restDays != null)
                putInt(SHARED_REST_DAYS, restDays)
        }
    }
    /**
     * Unset counts read as 0, which makes the derived period 0 as well.
     */
    fun getPeriodInfo(): PillsType = PillsType(prefs.getInt(SHARED_ACTIVE_DAYS, 0), prefs.getInt(SHARED_REST_DAYS, 0))
    fun getPeriodInfo(context: Context): PillsType {
        val localPrefs = context.getSharedPreferences(sharedName, Context.MODE_PRIVATE)
        return PillsType(localPrefs.getInt(SHARED_ACTIVE_DAYS, 0), localPrefs.getInt(SHARED_REST_DAYS, 0))
    }
}
