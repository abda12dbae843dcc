/*
 * Shows a pill's note in a dialog with no title. newInstance puts the note text into the fragment
 * arguments, and onViewCreated reads it back into a scrollable text view whose close button
 * dismisses the dialog. Create the dialog only through newInstance: a bare constructor leaves the
 * arguments null, so the note is null and the text view stays empty.
 */
package altarix.ladypillreminder.notedialog

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.textview.MaterialTextView
import altarix.ladypillreminder.R
import altarix.ladypillreminder.room.models.PillModel

class ShowNoteDialog: DialogFragment() {

    /**
     * Kept in the arguments bundle, so a dialog rebuilt after rotation or a process restore still
     * shows it.
     */
    private val note get() = arguments?.getString(ARG_NOTE)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is set before the superclass runs its own creation steps, so the dialog is
        // built with this theme and without a title.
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
        view.findViewById<MaterialTextView>(R.id.showNoteText).text = note
        // Lets the text view scroll a note that is longer than its visible height.
        view.findViewById<MaterialTextView>(R.id.showNoteText).movementMethod = ScrollingMovementMethod()
        view.findViewById<ImageButton>(R.id.showNoteClose).setOnClickListener {
            dismiss()
        }
    }

    companion object {
        fun newInstance(model: PillModel): ShowNoteDialog {
            return ShowNoteDialog().apply {
                // Only the note string is copied into the bundle, not the model, so later changes
                // to the model do not reach an open dialog.
                arguments = bundleOf(ARG_NOTE to model.note)
            }
        }

        private const val ARG_NOTE = "note"
    }
}
