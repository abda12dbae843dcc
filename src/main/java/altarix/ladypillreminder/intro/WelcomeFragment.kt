/*
 * Shows the welcome layout and, when its start button is clicked, moves the intro's navigation
 * graph on to the date screen.
 */
package altarix.ladypillreminder.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.fragment.findNavController
import altarix.ladypillreminder.R

/**
 * First intro screen: a welcome word, then on to the date screen.
 */
class WelcomeFragment : BaseIntroFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.welcomeStart)
            .setOnClickListener {
                // findNavController finds the controller of the enclosing NavHostFragment, so this
                // works only while the fragment is hosted in IntroActivity's graph.
                findNavController().navigate(WelcomeFragmentDirections.actionWelcomeFragmentToIntroDateFragment())
            }
    }
}
