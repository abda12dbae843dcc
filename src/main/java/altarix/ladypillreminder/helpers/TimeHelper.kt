package altarix.ladypillreminder.helpers

import java.text.SimpleDateFormat
import java.util.Locale

import kotlin.math.abs
import kotlin.math.ceil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.joda.time.DateTime
import org.joda.time.Days
import org.joda.time.format.DateTimeFormat

import altarix.ladypillreminder.App
import altarix.ladypillreminder.month.DayModel
import altarix.ladypillreminder.other.log
import altarix.ladypillreminder.other.round

/**
 * Holds the cycle settings. init() must run before getDaysForMonth(month, year) or any date lookup
 * that reads calendar, since calendar is lateinit and would throw.
 */
object TimeHelper {
	private var pillDays: Int = 0
	private var restDays: Int = 0
	private lateinit var calendar: DateTime

	val dateFormatter: SimpleDateFormat
		get() = if (Locale.getDefault() == Locale.US) {
			SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
		} else {
			SimpleDateFormat("MMM dd yyyy", Locale.getDefault())
		}

	val timeFormatter: SimpleDateFormat
		get() = if (Locale.getDefault() == Locale.US) {
			SimpleDateFormat("hh:mm a", Locale.getDefault())
		} else {
			SimpleDateFormat("HH:mm", Locale.getDefault())
		}

	fun init() {
		val periodInfo = App.sp.getPeriodInfo()
		pillDays = periodInfo.activeDays
		restDays = periodInfo.restDays

		calendar = DateTime(App.sp.getStartDate())
	}

	/**
	 * Returns one DayModel per day of the month. It runs on Main, and only the database reads
	 * switch to IO.
	 */
	suspend fun getDaysForMonth(month: Int, year: Int): List<DayModel> =
	withContext(Dispatchers.Main) {
		var monthDayNumber = 1
		var startFromDay = 1
		var dayInPeriod = 1
		val daysBetween: Int
		val diff: Double
		var daysDirty: Double
		var daysFull: Int

		val lengthOfPeriod = pillDays + restDays
		val dateTime = DateTime(year, month, 1, 1, 1)
		val maximumValue = dateTime.dayOfMonth().maximumValue
		// For months before the start month, 100 is past any month length. Every day is then
		// out of takes and dayInPeriod never advances.
		if (((month < calendar.monthOfYear) && year == calendar.year) || year < calendar.year) {
			startFromDay = 100
			dayInPeriod = 1
		} else if (month == calendar.monthOfYear && year == calendar.year) {
			// In the start month, days before the start date are out of takes and the start date is
			// cycle day 1.
			startFromDay = calendar.dayOfMonth
			dayInPeriod = 1
		} else {
			// Calendar days since the start date, plus one: the start date itself is cycle day 1.
			daysBetween = getDaysBetween(month, year) + 1
			log(TimeHelper, "daysBetween: $daysBetween")
			// Worked example with 21 pill days and 7 rest days, so length 28. The 1st is 29 days
			// after the start date, so daysBetween is 30: diff is 1.0714, dayPart is 0.0714 and
			// daysDirty is 2.0, giving cycle day 2.
			diff = daysBetween.toDouble() / lengthOfPeriod.toDouble()
			log(TimeHelper, "diff: $diff")
			// fractional part of the elapsed cycles, scaled back to a day of the cycle
			val dayPart = diff % 1.0
			log(TimeHelper, "dayPart: $dayPart")
			daysDirty = lengthOfPeriod.toDouble() * dayPart
			log(TimeHelper, "daysDirty: $daysDirty")

			// Rounding before ceil keeps a float result just above a whole number from landing one
			// day too far.
			daysDirty = daysDirty.round(2)

			daysFull = ceil(daysDirty).toInt()
			// Zero means an exact multiple of the length, which is the last day of the cycle.
			if (daysFull == 0) {
				daysFull = lengthOfPeriod
			}
			startFromDay = 1
			dayInPeriod = daysFull
		}
		val listDays = ArrayList<DayModel>()
		log(
				TimeHelper, "dayInMonth: " + monthDayNumber + "\n" +
				"startFromDay: " + startFromDay + "\n" +
				"dayInPeriod: " + dayInPeriod
				   )

		if (monthDayNumber > maximumValue) {
			return@withContext listDays
		}
		if (dayInPeriod > lengthOfPeriod) {
			dayInPeriod = 1
		}

		do {
			val pillModel = withContext(Dispatchers.IO) {
				App.db.pillsDao.getPillByYearMonthDay(year, month, monthDayNumber)
			}
			// Days before startFromDay do not advance the cycle.
			val isOutOfTakes = monthDayNumber < startFromDay

			// Days past pillDays are rest days.
			val isRest = dayInPeriod > pillDays
			val isToday = monthDayNumber == todayDate.dayOfMonth &&
						  month == todayDate.monthOfYear &&
						  year == todayDate.year
			val isClickable = if (year != todayDate.year) {
				year < todayDate.year
			} else if (month == todayDate.monthOfYear) {
				(monthDayNumber <= todayDate.dayOfMonth)
			} else {
				month < todayDate.monthOfYear
			}
			listDays.add(
					DayModel(
									monthDayNumber,
									dayFormat.print(
												DateTime(
																year, month,
																monthDayNumber, 1, 1
																	   )
														),
									isOutOfTakes, isRest, pillModel, isToday, isClickable
							)
						)

			monthDayNumber++
			if (!isOutOfTakes) {
				dayInPeriod++
			}
			if (dayInPeriod > lengthOfPeriod) {
				dayInPeriod = 1
			}
		} while (monthDayNumber <= maximumValue)
		listDays
	}

	/**
	 * Only the month and year of dateTime are used. The result is in 1..length.
	 */
	fun getDayOfPeriod(dateTime: DateTime): Int {
		val daysBetween = getDaysBetween(dateTime.monthOfYear, dateTime.year) + 1
		log(this, "daysBetween: $daysBetween")

		val (activeDays, restDays) = App.sp.getPeriodInfo()
		val lengthOfPeriod = activeDays + restDays
		val diff = daysBetween.toDouble() / lengthOfPeriod.toDouble()
		log(this, "diff: $diff")
		// fractional part of the elapsed cycles, scaled back to a day of the cycle
		val dayPart = diff % 1.0
		log(this, "dayPart: $dayPart")
		var daysDirty = lengthOfPeriod.toDouble() * dayPart
		log(this, "daysDirty: $daysDirty")

		daysDirty = daysDirty.round(2)

		var daysFull = ceil(daysDirty).toInt()
		if (daysFull == 0) {
			daysFull = lengthOfPeriod
		}
		return daysFull
	}

	fun getDayOfPeriod(today: DateTime, startOfPeriod: DateTime, periodModel: PillsType): Int {
		val daysBetween = getDaysBetween(startOfPeriod, today) + 1
		log(this, "daysBetween: $daysBetween")

		val (activeDays, restDays) = periodModel
		val lengthOfPeriod = activeDays + restDays
		val diff = daysBetween.toDouble() / lengthOfPeriod.toDouble()
		log(this, "diff: $diff")
		// fractional part of the elapsed cycles, scaled back to a day of the cycle
		val dayPart = diff % 1.0
		log(this, "dayPart: $dayPart")
		var daysDirty = lengthOfPeriod.toDouble() * dayPart
		log(this, "daysDirty: $daysDirty")

		daysDirty = daysDirty.round(2)

		var daysFull = ceil(daysDirty).toInt()
		if (daysFull == 0) {
			daysFull = lengthOfPeriod
		}
		return daysFull
	}

	private val dayFormat = DateTimeFormat.forPattern("E")
	/**
	 * Read anew on each access, so isToday and isClickable follow the date past midnight.
	 */
	private val todayDate get() = DateTime.now()

	private fun getDaysBetween(startMillis: Long): Int {
		val start = DateTime(startMillis).toLocalDate()
		val end = DateTime.now().toLocalDate()
		return Days.daysBetween(start, end).days
	}

	private fun getDaysBetween(startMillis: Long, endMillis: Long): Int {
		val start = DateTime(startMillis)
		val end = DateTime(endMillis)
		return Days.daysBetween(start, end).days
	}

	private fun getDaysBetween(monthNumber: Int, year: Int): Int {
		val firstDay = DateTime(year, monthNumber, 1, 1, 1)
		// Calendar dates are counted, whatever the time of day. Because of abs, the count is the
		// same whether the month is before or after the start date.
		return abs(Days.daysBetween(firstDay.toLocalDate(), calendar.toLocalDate()).days)
	}

	private fun getDaysBetween(start: DateTime, end: DateTime): Int =
			abs(Days.daysBetween(start.toLocalDate(), end.toLocalDate()).days)

	fun getDaysForMonth(startDate: Long): Int {
		val date = DateTime(startDate)
		return date.dayOfMonth().maximumValue
	}

	fun getDaysForRecycler(monthDate: Long): List<DayModel> {
		return emptyList()
	}
}
