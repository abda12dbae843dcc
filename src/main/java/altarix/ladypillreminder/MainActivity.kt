/*
 * Hosts the month screens: on first creation it loads a banner ad and puts a default month
 * fragment into the host container, then swaps in a month fragment for a given month and year with
 * horizontal shared-axis transitions. It also wires the toolbar overflow button to the settings
 * popup and passes the popup's result code to a callback supplied by the caller.
 */
package altarix.ladypillreminder

import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.transition.MaterialSharedAxis

import altarix.ladypillreminder.month.MonthFragment
import altarix.ladypillreminder.other.showSettingPopup

class MainActivity : AppCompatActivity() {
    private val monthTag = "month"

    companion object {
        /**
         * Shared across all instances through the companion; onCreate resets it to false each time
         * the activity is created.
         */
        var isAdsShown = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        isAdsShown = false
        //Set Banner Ad
        MobileAds.initialize(this)
        val adView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        //Load first Fragment; a recreated activity keeps the month fragment it restored
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.hostFragment, MonthFragment())
                .commit()
        }
    }

    fun openMonthWithDate(month: Int, year: Int, isBack: Boolean = false) {
        // Joins prefix, month and year with no separator, e.g. month 3 and year 25 give
        // "month325".
        val dateTag = "$monthTag$month$year"
        val transaction = supportFragmentManager.beginTransaction()
        val fragment = MonthFragment.newInstance(month, year)
        // Going back passes forward=false so the slide runs the opposite way; enter and exit
        // always use the same direction.
        if (isBack) {
            fragment.enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
            fragment.exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, false)
        }
        else {
            fragment.enterTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
            fragment.exitTransition = MaterialSharedAxis(MaterialSharedAxis.X, true)
        }
        // replace drops the fragment the host currently holds, and the transaction is not added to
        // the back stack.
        transaction
            .replace(R.id.hostFragment, fragment, dateTag)
            .commit()
    }

    fun initOnSettingButtonClick(callback: (resultCode: Int) -> Unit) {
        val settingButton = findViewById<ImageButton>(R.id.abMoreButton)
        // The popup's result code is passed unchanged to the caller's callback.
        settingButton.setOnClickListener { showSettingPopup(it) { callback(it) } }
    }
}
