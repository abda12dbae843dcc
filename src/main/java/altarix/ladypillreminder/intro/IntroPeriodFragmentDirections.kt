/*
 * Holds the two actions that leave the period screen, one to the autostart step and one directly
 * to the notify step. IntroPeriodFragment chooses between them.
 */
package altarix.ladypillreminder.intro

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import altarix.ladypillreminder.R

class IntroPeriodFragmentDirections private constructor() {
  companion object {
    fun actionIntroPeriodFragmentToIntroNotifyFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_introPeriodFragment_to_introNotifyFragment)

    fun actionIntroPeriodFragmentToIntroAutoStartFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_introPeriodFragment_to_introAutoStartFragment)
  }
}
