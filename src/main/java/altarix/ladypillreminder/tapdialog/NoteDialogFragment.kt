/*
 * Edits the note of one stored pill record in a dialog. newInstance keeps the record and the
 * callback in plain fields, and onViewCreated fills the text box from that record. Done writes the
 * typed text back into the same object, updates it in the database on the IO dispatcher, and then
 * passes that object to the callback on the main thread.
 */
package altarix.ladypillreminder.tapdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.google.android.material.transition.platform.MaterialFadeThrough
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import altarix.ladypillreminder.App
import altarix.ladypillreminder.R
import altarix.ladypillreminder.room.models.PillModel

class NoteDialogFragment : DialogFragment() {
    /**
     * Set only by newInstance; when it is null, Done still saves the note but notifies no one.
     */
    private var takeCallback: ((PillModel) -> Unit)? = null
    private var pill: PillModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        setStyle(STYLE_NO_TITLE, R.style.DialogStyle)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_fragment_note, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null pill and a null note both show an empty box.
        view.findViewById<EditText>(R.id.tapDialogNote).setText(pill?.note ?: "")

        view.findViewById<ImageButton>(R.id.tapDialogNoteClose).setOnClickListener { dismiss() }

        view.findViewById<ImageButton>(R.id.tapDialogNoteDone).setOnClickListener {
            // With no pill, Done neither saves nor dismisses the dialog.
            pill?.let {
                val note = view.findViewById<EditText>(R.id.tapDialogNote).text.toString()
                it.note = note

                // dismiss() below runs as soon as this coroutine is launched, so the dialog closes
                // before the update ends. The coroutine is not tied to this fragment, so it still
                // calls the callback afterwards with the same mutated instance.
                GlobalScope.launch(Dispatchers.Main) {
                    withContext(Dispatchers.IO) {
                        App.db.pillsDao.update(it)
                    }
                    takeCallback?.let { cb -> cb(it) }
                }
                dismiss()
            }
        }
    }

    companion object {
        /**
         * @param pillModel    The element that will be updated
         * @param callback     Will be called after the note was added
         * @return A new instance of fragment NoteDialogFragment.
         */
        fun newInstance(pillModel: PillModel, callback: ((PillModel) -> Unit)?) =
            NoteDialogFragment().apply {
                arguments = bundleOf(
                    ARG_ID to id
                )

                // Fades the dialog content in when it is shown.
                enterTransition = MaterialFadeThrough()

                this.pill = pillModel
                this.takeCallback = callback
            }

        private const val ARG_ID = "id"
    }
}
