/*
 * Dialog for editing the cycle lengths, active pill days and rest days. It loads the current
 * values from App.sp in onCreate, fills the two text fields once the view exists, and on the done
 * button validates the input, writes it into the loaded PillsType and hands that object to the
 * callback given to newInstance before dismissing. Input that does not parse as an integer is
 * ignored silently, leaving the dialog open.
 */
package altarix.ladypillreminder.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import altarix.ladypillreminder.App
import altarix.ladypillreminder.R
import altarix.ladypillreminder.helpers.PillsType
import altarix.ladypillreminder.other.showToast

class PillsTypeDialog : DialogFragment() {

    /**
     * Set only through newInstance; when null the dialog still dismisses but nobody receives the
     * result.
     */
    private var onResult: ((PillsType) -> Unit)? = null
    private lateinit var pillType: PillsType

    companion object {
        fun newInstance(callback: (PillsType) -> Unit): PillsTypeDialog {
            val pillsTypeDialog = PillsTypeDialog()
            pillsTypeDialog.onResult = callback
            return pillsTypeDialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Style must be set before super.onCreate so the dialog is built without a title and with
        // DialogStyle.
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
        super.onCreate(savedInstanceState)
        pillType = App.sp.getPeriodInfo()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_fragment_pill_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initPillData()

        view.findViewById<ImageButton>(R.id.sdDone).setOnClickListener {
            // Empty or non-numeric text, such as "" or "2a", makes toIntOrNull return null and
            // ends the click with no feedback.
            val activeDays = view.findViewById<TextInputEditText>(R.id.sdPeriodActivePills).text.toString().toIntOrNull() ?: return@setOnClickListener
            val restDays = view.findViewById<TextInputEditText>(R.id.sdPeriodRestDays).text.toString().toIntOrNull() ?: return@setOnClickListener

            // Zero active days is rejected with a toast, while zero rest days passes; entering 21
            // and 7 stores activeDays 21, restDays 7.
            if(activeDays == 0) {
                context?.let { it.showToast(getString(R.string.error_positive)) }
                return@setOnClickListener
            }

            // Mutates the PillsType loaded in onCreate rather than building a new one, so the
            // callback receives that same instance.
            with(pillType) {
                this.activeDays = activeDays
                this.restDays = restDays
            }

            onResult?.invoke(pillType)
            dismiss()
        }
    }

    /**
     * Runs from onViewCreated, where the view already exists, so the safe calls find both fields.
     */
    private fun initPillData() {
        view?.findViewById<TextInputEditText>(R.id.sdPeriodActivePills)?.setText(pillType.activeDays.toString())
        view?.findViewById<TextInputEditText>(R.id.sdPeriodRestDays)?.setText(pillType.restDays.toString())
    }
}
