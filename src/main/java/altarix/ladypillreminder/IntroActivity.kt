package altarix.ladypillreminder

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment

/**
 * Hosts the first-run intro: welcome, date, period, auto-start and notify screens (res/xml/nav_intro).
 * IntroNotifyFragment ends it with RESULT_OK.
 */
class IntroActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // A recreated activity gets its NavHostFragment back from the fragment manager.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.xml.nav_intro)
            supportFragmentManager.beginTransaction()
                .replace(R.id.introHost, host)
                .setPrimaryNavigationFragment(host)
                .commit()
        }
    }
}
