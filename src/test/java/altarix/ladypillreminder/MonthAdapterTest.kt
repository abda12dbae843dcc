/*
 * Checks how MonthAdapter picks a view type for each DayModel. isOutOfTakes wins over isRest, and
 * isRest wins over the stored pill. A stored pill gives TAKEN or REFUSE_TAKE, and no pill gives
 * NOT_TAKEN.
 */
package altarix.ladypillreminder

import altarix.ladypillreminder.month.DayModel
import altarix.ladypillreminder.month.MonthAdapter
import altarix.ladypillreminder.month.MonthAdapter.ViewTypes
import altarix.ladypillreminder.room.models.DateModel
import altarix.ladypillreminder.room.models.PillModel
import org.junit.Assert.assertEquals
import org.junit.Test

class MonthAdapterTest : AppTestBase() {
    private fun pill(taken: Boolean) = PillModel(1, DateModel(0, 1, 1, 2025), null, taken)

    @Test
    fun cellShowsDayBeforeStartThenRestThenThePillState() {
        val adapter = MonthAdapter()
        adapter.submitDays(listOf(
            DayModel(1, "Mon", isOutOfTakes = true, isRest = true, pillInDb = pill(true)),
            DayModel(2, "Tue", isRest = true, pillInDb = pill(true)),
            DayModel(3, "Wed", pillInDb = pill(true)),
            DayModel(4, "Thu", pillInDb = pill(false)),
            DayModel(5, "Fri")
        ))
        val types = { (0 until adapter.itemCount).map { ViewTypes.values()[adapter.getItemViewType(it)] } }
        assertEquals(listOf(ViewTypes.DAY, ViewTypes.REST, ViewTypes.TAKEN, ViewTypes.REFUSE_TAKE, ViewTypes.NOT_TAKEN), types())

        // setShowOnlyDays toggles. The first call turns every cell into DAY, the second brings the
        // states back, and setPillModel then updates position 4 alone.
        adapter.setShowOnlyDays()
        assertEquals(List(5) { ViewTypes.DAY }, types())
        adapter.setShowOnlyDays()
        adapter.setPillModel(4, pill(true))
        assertEquals(ViewTypes.TAKEN, types()[4])
    }
}
