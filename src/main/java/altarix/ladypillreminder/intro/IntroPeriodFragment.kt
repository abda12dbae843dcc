/*
 * Final input step. It reads the active pill count and the rest days, rejects missing or
 * non-numeric input and a zero pill count, then saves the period and sets up the first
 * notifications. It also picks the next screen. The autostart step comes next when the helper
 * reports that permission on this device. Otherwise the user goes straight to the notify screen.
 */
package altarix.ladypillreminder.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import com.judemanutd.autostarter.AutoStartPermissionHelper
import altarix.ladypillreminder.App
import altarix.ladypillreminder.R
import altarix.ladypillreminder.other.showToast
import altarix.ladypillreminder.other.toMainActivity

/**
 * Fragment for getting the period settings and finishing the intro
 */
class IntroPeriodFragment : BaseIntroFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.toMainActivity()?.supportFragmentManager
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_intro_period, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.introPeriodDone)
            .setOnClickListener {
                // show error if a field is empty
                val activePills = view.findViewById<TextInputEditText>(R.id.introPeriodActivePills)
                    .text.toString().toIntOrNull()

                val restDays = view.findViewById<TextInputEditText>(R.id.introPeriodRestDays)
                    .text.toString().toIntOrNull()

                // toIntOrNull yields null for empty or non-numeric text such as "2a". If either
                // field is null, the fill-all-fields toast is shown and nothing is saved.
                if (activePills == null || restDays == null) {
                    context?.showToast(getString(R.string.fill_all_fields))
                    return@setOnClickListener
                } else if (activePills == 0) {
                    context?.showToast(getString(R.string.error_positive))
                    return@setOnClickListener
                }

                // The period is saved first. Then App.th.init and App.nh.setInitialNotifications
                // run in that order. The reminder time and start date were already saved on the
                // date screen.
                App.sp.savePeriodInfo(activePills, restDays)

                App.th.init()
                App.nh.setInitialNotifications()

                // Both branches end on the notify screen, because the autostart screen always
                // navigates on to it.
                val action =
                    if (AutoStartPermissionHelper.getInstance().isAutoStartPermissionAvailable(requireContext()))
                        IntroPeriodFragmentDirections.actionIntroPeriodFragmentToIntroAutoStartFragment()
                    else IntroPeriodFragmentDirections.actionIntroPeriodFragmentToIntroNotifyFragment()

                findNavController().navigate(action)
            }
    }
}
