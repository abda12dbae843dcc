package altarix.ladypillreminder.intro

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import altarix.ladypillreminder.App
import altarix.ladypillreminder.R

/**
 * Last intro screen: the daily reminder is set. Its button records the first launch and ends the
 * intro with RESULT_OK, so the month loads its days.
 */
class IntroNotifyFragment : BaseIntroFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_intro_notify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.introNotifyDone)
            .setOnClickListener {
                App.sp.firstLaunchAchieved()
                requireActivity().apply {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
    }
}
