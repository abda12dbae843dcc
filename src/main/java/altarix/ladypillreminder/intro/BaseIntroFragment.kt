/*
 * Gives its subclasses one set of horizontal shared-axis transitions. They are assigned at
 * construction, so every navigation to those screens already uses them.
 */
package altarix.ladypillreminder.intro

import androidx.fragment.app.Fragment
import com.google.android.material.transition.MaterialSharedAxis

/**
 * Base Fragment for the Intro screens
 */
@Suppress("LeakingThis")
open class BaseIntroFragment : Fragment() {
    init {
        enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        // Passing false plays the slide in reverse when the user returns to this screen through
        // back.
        reenterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
    }
}
