/*
 * Wraps the one action from the welcome screen to the date screen. It can only be reached through
 * its companion factory.
 */
package altarix.ladypillreminder.intro

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import altarix.ladypillreminder.R

class WelcomeFragmentDirections private constructor() {
  companion object {
    fun actionWelcomeFragmentToIntroDateFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_welcomeFragment_to_introDateFragment)
  }
}
