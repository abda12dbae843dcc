package altarix.ladypillreminder.intro

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import altarix.ladypillreminder.R

/**
 * Holds the single action from the date screen to the period screen.
 */
class IntroDateFragmentDirections private constructor() {
  companion object {
    fun actionIntroDateFragmentToIntroPeriodFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_introDateFragment_to_introPeriodFragment)
  }
}
