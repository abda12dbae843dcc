/*
 * Checks the days TimeHelper.getDaysForMonth returns once setCycle has saved a cycle start. It
 * covers days before the start, pill and rest days that carry on across month and year ends, and
 * which days can be tapped relative to today.
 */
package altarix.ladypillreminder

import altarix.ladypillreminder.helpers.TimeHelper
import altarix.ladypillreminder.month.DayModel
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(DelicateCoroutinesApi::class)
class TimeHelperTest : AppTestBase() {
    /**
     * Runs getDaysForMonth on the main dispatcher and waits in waitFor until the coroutine has
     * stored its list.
     */
    private fun days(month: Int, year: Int): List<DayModel> {
        var days: List<DayModel>? = null
        GlobalScope.launch(Dispatchers.Main) { days = TimeHelper.getDaysForMonth(month, year) }
        waitFor { days != null }
        return days!!
    }

    /** One letter a day: '.' before the cycle started, 'p' a pill day, 'r' a rest day. */
    private fun cycle(month: Int, year: Int) =
        days(month, year).joinToString("") { if (it.isOutOfTakes) "." else if (it.isRest) "r" else "p" }

    private fun p(n: Int) = "p".repeat(n)
    private fun r(n: Int) = "r".repeat(n)

    @Test
    fun monthsBeforeTheStartHaveNoCycleAndTheStartMonthBeginsOnItsDay() {
        setCycle(DateTime(2025, 3, 2, 10, 0))
        assertEquals(".".repeat(28), cycle(2, 2025))
        assertEquals(".".repeat(31), cycle(12, 2024))
        // March 2025 starts on the 2nd, so the 1st comes before the cycle. The 2nd–22nd are 21
        // pill days, the 23rd–29th are rest days, and the 30th–31st begin a new cycle.
        assertEquals("." + p(21) + r(7) + p(2), cycle(3, 2025))
    }

    @Test
    fun laterMonthsGoOnWithTheCycleAcrossTheYear() {
        setCycle(DateTime(2025, 1, 10, 10, 0))
        // Jan 10 to Jan 31 is 22 days, so 1 February is day 23 of 28. That gives six rest days,
        // then 21 pill days from the 7th, then rest on the 28th.
        assertEquals(r(6) + p(21) + r(1), cycle(2, 2025))
        setCycle(DateTime(2024, 12, 20, 10, 0), active = 24, rest = 4)
        assertEquals(p(12) + r(4) + p(15), cycle(1, 2025))
        setCycle(DateTime(2025, 1, 10, 10, 0), active = 28, rest = 0)
        assertEquals(p(28), cycle(2, 2025))
        // A start saved just after midnight counts from its date all the same.
        setCycle(DateTime(2025, 1, 21, 0, 30))
        assertEquals(p(10) + r(7) + p(11), cycle(2, 2025))
    }

    @Test
    fun onlyDaysUpToTodayCanBeTappedWhateverTheYear() {
        val today = DateTime.now()
        setCycle(DateTime(2020, 1, 1, 10, 0))
        assertTrue(days(1, today.year + 1).none { it.isClickable })
        assertTrue(days(12, today.year - 1).all { it.isClickable })
        val month = days(today.monthOfYear, today.year)
        assertEquals(month.map { it.day <= today.dayOfMonth }, month.map { it.isClickable })
        assertEquals(listOf(today.dayOfMonth), month.filter { it.isToday }.map { it.day })
    }
}
