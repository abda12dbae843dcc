/*
 * Wraps the one navigation action from the autostart screen to the notify screen. The private
 * constructor leaves the companion factory as the only entry point.
 */
package altarix.ladypillreminder.intro

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import altarix.ladypillreminder.R

class IntroAutoStartFragmentDirections private constructor() {
  companion object {
    fun actionIntroAutoStartFragmentToIntroNotifyFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_introAutoStartFragment_to_introNotifyFragment)
  }
}
