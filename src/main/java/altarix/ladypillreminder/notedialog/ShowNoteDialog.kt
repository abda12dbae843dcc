package altarix.ladypillreminder.notedialog

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import altarix.ladypillreminder.R
import altarix.ladypillreminder.room.models.PillModel

class ShowNoteDialog: DialogFragment() {

    /**
     * Set only through newInstance and never written to the arguments bundle, so an instance
     * created any other way throws on first access in onViewCreated.
     */
    private lateinit var pillModel: PillModel

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style has to be in place before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_show_note, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialTextView>(R.id.showNoteText).text = pillModel.note
        // Lets a long note scroll inside the text view.
        view.findViewById<MaterialTextView>(R.id.showNoteText).movementMethod = ScrollingMovementMethod()
        view.findViewById<ImageButton>(R.id.showNoteClose).setOnClickListener {
            dismiss()
        }
    }

    companion object {
        /**
         * The only place pillModel is assigned.
         */
        fun newInstance(model: PillModel): ShowNoteDialog {
            return ShowNoteDialog().apply {
                pillModel = model
            }
        }
    }
}
