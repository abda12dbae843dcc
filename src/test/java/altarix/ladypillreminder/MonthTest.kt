/*
 * Runs MainActivity with a MonthFragment in its host and checks the month grid against stored
 * pills and the saved cycle. It covers cell types, the mark on today, paging across a year, the
 * day-number toggle, and the tap, long-press and note dialogs that write back to the pills table.
 * Each test saves a cycle with setCycle, may insert rows, then calls open, which waits until the
 * wanted month shows with its days. Loading runs off the main thread, so later checks wait on the
 * adapter or the database instead of reading at once.
 */
package altarix.ladypillreminder

import android.graphics.drawable.BitmapDrawable
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.android.material.checkbox.MaterialCheckBox
import altarix.ladypillreminder.month.MonthAdapter.ViewTypes
import altarix.ladypillreminder.month.MonthFragment
import altarix.ladypillreminder.notedialog.ShowNoteDialog
import altarix.ladypillreminder.room.Database
import altarix.ladypillreminder.room.models.DateModel
import altarix.ladypillreminder.room.models.PillModel
import altarix.ladypillreminder.tapdialog.NoteDialogFragment
import altarix.ladypillreminder.tapdialog.TapDialogFragment
import android.widget.EditText
import android.widget.TextView
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The month screen as MainActivity shows it; tall enough for every cell to be laid out. */
@Config(qualifiers = "h1000dp")
class MonthTest : AppTestBase() {
    private val main = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Looked up on each access so that it follows whichever MonthFragment is in the host now,
     * which changes after paging and after recreate.
     */
    private val fragment get() = main.get().supportFragmentManager.findFragmentById(R.id.hostFragment) as MonthFragment
    private val adapter get() = fragment.monthAdapter

    /** Opens MainActivity, then the given month as paging does, and waits for its days. */
    private fun open(month: Int? = null, year: Int? = null) {
        main.setup()
        if (month != null && year != null) main.get().openMonthWithDate(month, year)
        // With no month given this only waits for days to load; with a month given it also waits
        // for the fragment to show that month.
        waitFor { (month == null || fragment.month == month) && adapter.itemCount > 0 }
    }

    /** Clicks a view of the month shown now: a month paged away stays on screen while it slides out. */
    private fun clickInMonth(id: Int) {
        // Searches only the current fragment's view, because the outgoing month's views still
        // carry the same ids.
        fragment.requireView().findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Adapter view types are ViewTypes ordinals.
     */
    private fun type(pos: Int) = ViewTypes.values()[adapter.getItemViewType(pos)]

    private fun cell(pos: Int): View {
        // Idling first lets the RecyclerView lay out before the holder is looked up, and the
        // h1000dp qualifier keeps every position laid out so no holder is null.
        ShadowLooper.idleMainLooper()
        return main.get().findViewById<RecyclerView>(R.id.monthRecyclerView).findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun store(day: Int, month: Int, year: Int, taken: Boolean, note: String? = null) =
        Database.pillsDao.insert(PillModel(date = DateModel(0, day, month, year), note = note, isAchieved = taken))

    private fun stored(day: Int, month: Int, year: Int) = Database.pillsDao.getPillByDateSync(day, month, year)

    /**
     * Takes the newest dialog of that type from the month's child fragments, after idling so that
     * a dialog shown just before has been added.
     */
    private inline fun <reified T : DialogFragment> dialog(): T {
        ShadowLooper.idleMainLooper()
        return fragment.childFragmentManager.fragments.filterIsInstance<T>().last()
    }

    @Test
    fun monthShowsOneCellADayFromTheDatabaseAndMarksToday() {
        val today = DateTime.now()
        // The cycle starts on day 2 with 21 active and 7 rest days. Day 1 lies before the start
        // (DAY), days 2 to 22 are pill days, and days 23 to 29 are rest days, which are positions
        // 22 to 28.
        setCycle(today.withDayOfMonth(2))
        store(2, today.monthOfYear, today.year, taken = true)
        store(3, today.monthOfYear, today.year, taken = false)
        open()

        assertEquals(today.dayOfMonth().maximumValue, adapter.itemCount)
        assertEquals(ViewTypes.DAY, type(0))
        assertEquals(ViewTypes.TAKEN, type(1))
        assertEquals(ViewTypes.REFUSE_TAKE, type(2))
        assertEquals(ViewTypes.NOT_TAKEN, type(3))
        assertEquals(ViewTypes.REST, type(22))
        assertEquals(ViewTypes.REST, type(27))
        // Today's cell gets a bitmap background, and cell 3 (day 4) is clickable only once that
        // day is today or past.
        assertTrue(cell(today.dayOfMonth - 1).background is BitmapDrawable)
        assertEquals(today.dayOfMonth >= 4, cell(3).hasOnClickListeners())
    }

    @Test
    fun pagingMovesOneMonthAndWrapsTheYear() {
        // Going back from January 2026 must land on December 2025, and going forward crosses back
        // into 2026.
        setCycle(DateTime(2025, 3, 2, 10, 0))
        open(1, 2026)
        clickInMonth(R.id.monthBackward)
        waitFor { fragment.month == 12 }
        assertEquals(2025, fragment.year)
        clickInMonth(R.id.monthForward)
        waitFor { fragment.month == 1 }
        assertEquals(2026, fragment.year)
        clickInMonth(R.id.monthForward)
        waitFor { fragment.month == 2 }
        assertEquals(2026, fragment.year)
    }

    @Test
    fun tapOnTheTitleTogglesDayNumbers() {
        setCycle(DateTime(2025, 3, 2, 10, 0))
        open(3, 2025)
        clickInMonth(R.id.monthMonthTitle)
        assertTrue((0 until adapter.itemCount).all { type(it) == ViewTypes.DAY })
        // While day numbers are on, position 9 shows "10" as plain text; a second tap on the title
        // brings back its pill state.
        assertEquals("10", cell(9).findViewById<TextView>(R.id.monthDayText).text)
        clickInMonth(R.id.monthMonthTitle)
        assertEquals(ViewTypes.NOT_TAKEN, type(9))
    }

    @Test
    fun tapOnAPillDayStoresItTakenOrMissedWithANote() {
        setCycle(DateTime(2025, 3, 2, 10, 0))
        open(3, 2025)
        // Position 4 is 5 March, a pill day after the 2 March start, and Yes stores it as taken.
        cell(4).performClick()
        dialog<TapDialogFragment>().requireView().findViewById<View>(R.id.takeDialogYes).performClick()
        waitFor { type(4) == ViewTypes.TAKEN }
        assertTrue(stored(5, 3, 2025)!!.isAchieved)

        cell(5).performClick()
        dialog<TapDialogFragment>().requireView().apply {
            // Ticking add-note before No opens a NoteDialogFragment, and its text is stored with
            // the missed day.
            findViewById<MaterialCheckBox>(R.id.tapDialogAddNote).isChecked = true
            findViewById<View>(R.id.takeDialogNo).performClick()
        }
        waitFor { fragment.childFragmentManager.fragments.any { it is NoteDialogFragment } }
        dialog<NoteDialogFragment>().requireView().apply {
            findViewById<EditText>(R.id.tapDialogNote).setText("headache")
            findViewById<View>(R.id.tapDialogNoteDone).performClick()
        }
        waitFor { type(5) == ViewTypes.REFUSE_TAKE }
        assertEquals(false to "headache", stored(6, 3, 2025)!!.let { it.isAchieved to it.note })
    }

    @Test
    fun tapOnANotedDayShowsTheNote() {
        setCycle(DateTime(2025, 3, 2, 10, 0))
        store(3, 3, 2025, taken = true, note = "with food")
        store(4, 3, 2025, taken = false, note = "forgot")
        store(5, 3, 2025, taken = true)
        open(3, 2025)
        // Day 5 has no note, so tapping it shows no ShowNoteDialog, while days 3 and 4 each show
        // their own note.
        cell(4).performClick()
        assertTrue(fragment.childFragmentManager.fragments.none { it is ShowNoteDialog })
        cell(2).performClick()
        assertEquals("with food", dialog<ShowNoteDialog>().requireView().findViewById<TextView>(R.id.showNoteText).text.toString())
        cell(3).performClick()
        assertEquals("forgot", dialog<ShowNoteDialog>().requireView().findViewById<TextView>(R.id.showNoteText).text.toString())
        // After recreate, the note dialog that was shown comes back with the same text.
        main.recreate()
        assertEquals("forgot", dialog<ShowNoteDialog>().requireView().findViewById<TextView>(R.id.showNoteText).text.toString())
    }

    @Test
    fun longPressOnAMarkedDayChangesItOrItsNote() {
        setCycle(DateTime(2025, 3, 2, 10, 0))
        store(3, 3, 2025, taken = true)
        open(3, 2025)
        // A long press opens a popup menu. set_not_taken rewrites the taken day 3 as missed, and
        // add_note opens the same note dialog that a tap does.
        cell(2).performLongClick()
        clickPopupItem(app.getString(R.string.set_not_taken))
        waitFor { !stored(3, 3, 2025)!!.isAchieved }
        assertEquals(ViewTypes.REFUSE_TAKE, type(2))

        cell(2).performLongClick()
        clickPopupItem(app.getString(R.string.add_note))
        dialog<NoteDialogFragment>().requireView().apply {
            findViewById<EditText>(R.id.tapDialogNote).setText("late")
            findViewById<View>(R.id.tapDialogNoteDone).performClick()
        }
        waitFor { stored(3, 3, 2025)!!.note == "late" }
    }

    @Test
    fun adsLoadWithoutAnAdServedAndPagingGoesOn() {
        setCycle(DateTime(2025, 3, 2, 10, 0))
        open(5, 2025)
        val banner = main.get().findViewById<AdView>(R.id.adView)
        assertEquals("ca-app-pub-0000000000000000/0000000000", banner.adUnitId)
        clickInMonth(R.id.monthForward)
        waitFor { fragment.month == 6 }
        // After paging, no ad is counted as shown and no activity has been started.
        assertFalse(MainActivity.isAdsShown)
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }
}
