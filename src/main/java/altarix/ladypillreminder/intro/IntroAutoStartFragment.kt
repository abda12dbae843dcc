/*
 * Offers an optional autostart-permission step. Both buttons lead to the notify screen. Only the
 * yes button first asks the autostarter helper for the device's autostart permission.
 */
package altarix.ladypillreminder.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import com.judemanutd.autostarter.AutoStartPermissionHelper
import altarix.ladypillreminder.R

class IntroAutoStartFragment : BaseIntroFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_intro_autostart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.asButtonYes)
            .setOnClickListener {
                // The helper is called with the context, and navigation follows straight after the
                // call returns, so the user leaves this screen whatever is chosen in any settings
                // screen the helper opens.
                AutoStartPermissionHelper.getInstance().getAutoStartPermission(requireContext())
                navigateNext()
            }

        view.findViewById<Button>(R.id.asButtonNo)
            .setOnClickListener {
                navigateNext()
            }
    }

    /**
     * Both buttons share this method, so yes and no always end on the same destination.
     */
    private fun navigateNext() {
        findNavController().navigate(IntroAutoStartFragmentDirections.actionIntroAutoStartFragmentToIntroNotifyFragment())
    }
}
