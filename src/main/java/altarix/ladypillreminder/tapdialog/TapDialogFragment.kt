/*
 * Asks whether the pill for one calendar day was taken and stores the answer as a new pill record.
 * newInstance puts the day, month and year into the arguments bundle and keeps the callback in a
 * field. The Yes and No rows both lead to processResult, which inserts the record off the main
 * thread. It then either opens NoteDialogFragment on the saved record, passing the callback along,
 * or calls the callback directly, and finally closes itself.
 */
package altarix.ladypillreminder.tapdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.checkbox.MaterialCheckBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import altarix.ladypillreminder.App
import altarix.ladypillreminder.R
import altarix.ladypillreminder.room.models.DateModel
import altarix.ladypillreminder.room.models.PillModel

class TapDialogFragment : DialogFragment() {
    private var takeCallback: ((PillModel) -> Unit)? = null
    /**
     * Follows the add-note checkbox and is read only once the insert finishes, so a change made
     * while saving still counts.
     */
    private var isAddNote = false
    /**
     * Set on the first Yes or No tap and never cleared, so each dialog instance inserts at most
     * one record.
     */
    private var isSaving = false

    /**
     * If the arguments are missing, day, month and year all read as 0.
     */
    private val day get() = arguments?.getInt(ARG_DAY) ?: 0
    private val month get() = arguments?.getInt(ARG_MONTH) ?: 0
    private val year get() = arguments?.getInt(ARG_YEAR) ?: 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_take, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialCheckBox>(R.id.tapDialogAddNote).setOnCheckedChangeListener { _, isChecked -> isAddNote = isChecked }

        view.findViewById<LinearLayout>(R.id.takeDialogYes).setOnClickListener { processResult(true) }

        view.findViewById<LinearLayout>(R.id.takeDialogNo).setOnClickListener { processResult(false) }
    }

    private fun processResult(isTaken: Boolean) {
        // Taps while the first insert runs are ignored, so the day is stored once.
        if (isSaving) return
        isSaving = true
        // Joda takes month as a 1-based month of the year, and the time is fixed at 01:01 in the
        // default zone. A 0 read from missing arguments is out of range, so Joda throws.
        val dateDB = DateTime(year, month, day, 1, 1)
        val date = DateModel(dateDB.millis, day, month, year)
        val pill = PillModel(null, date, null, isTaken)

        GlobalScope.launch(Dispatchers.Main) {
            withContext(Dispatchers.IO) {
                // The same object that is passed on later gets the id returned by the insert,
                // narrowed to Int.
                pill.id = App.db.pillsDao.insert(pill).toInt()
            }
            // When a note is requested, the callback goes to the note dialog and fires only after
            // the note is saved; closing that dialog instead means the callback is never called.
            if (isAddNote) NoteDialogFragment.newInstance(pill, takeCallback).show(parentFragmentManager, null)
            else takeCallback?.invoke(pill)
            // This runs after the insert, so the dialog stays open until the record is stored, and
            // any further taps are ignored meanwhile.
            dismiss()
        }
    }

    companion object {
        /**
         * @param day          Day in the month
         * @param month        Month in the year
         * @param year         Any year
         * @param callback     Will be called with the saved pill
         * @return A new instance of fragment TapDialogFragment.
         */
        fun newInstance(day: Int, month: Int, year: Int, callback: (PillModel) -> Unit) =
            TapDialogFragment().apply {
                // Only the date goes into the bundle; the callback is kept in a field.
                arguments = bundleOf(
                    ARG_DAY to day,
                    ARG_MONTH to month,
                    ARG_YEAR to year
                )

                takeCallback = callback
            }

        private const val ARG_DAY = "day"
        private const val ARG_MONTH = "month"
        private const val ARG_YEAR = "year"
    }
}
