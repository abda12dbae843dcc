/*
 * Shows one month of pill-taking days in a flexbox grid, opens dialogs when days are tapped, and
 * moves to the month before or after through MainActivity. The month and year come from the
 * argument bundle, falling back to the date captured when the fragment was built. Any reload goes
 * through setMonthData: after the settings screen reports an update, after the intro screen
 * returns OK, or when SET_DATA_BROADCAST arrives while the fragment is resumed. onCreate must run
 * before any view exists, because it registers the settings launcher and attaches the day-click
 * callback to the adapter that onViewCreated later binds.
 */
package altarix.ladypillreminder.month

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.textview.MaterialTextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.joda.time.DateTime

import altarix.ladypillreminder.App
import altarix.ladypillreminder.IntroActivity
import altarix.ladypillreminder.MainActivity
import altarix.ladypillreminder.R
import altarix.ladypillreminder.notedialog.ShowNoteDialog
import altarix.ladypillreminder.notifications.NotifyHelper
import altarix.ladypillreminder.other.PillPopupItem
import altarix.ladypillreminder.other.animateBounceInfinity
import altarix.ladypillreminder.other.animateClick
import altarix.ladypillreminder.other.fadeReveal
import altarix.ladypillreminder.other.showPillPopup
import altarix.ladypillreminder.other.toMainActivity
import altarix.ladypillreminder.room.models.PillModel
import altarix.ladypillreminder.settings.SettingsActivity
import altarix.ladypillreminder.tapdialog.NoteDialogFragment
import altarix.ladypillreminder.tapdialog.TapDialogFragment

class MonthFragment : Fragment() {
    /**
     * Captured once when the fragment is built, so month, year and the first-launch check all use
     * this instant rather than the current time.
     */
    private val _currentDate = DateTime.now()
    /**
     * The adapter is created with the fragment rather than the view, so it survives view
     * recreation and keeps the click callback attached in onCreate.
     */
    val monthAdapter = MonthAdapter()
    private lateinit var intAds: InterstitialAd
    private lateinit var settingsCallback: ActivityResultLauncher<Intent>

    /**
     * Uses the stored month if the key is present. It falls back to the captured current month
     * when the key is missing or there are no arguments. For example, newInstance(3, 2024) gives
     * 3.
     */
    internal val month: Int
        get() = arguments?.getInt(ARG_MONTH, _currentDate.monthOfYear) ?: _currentDate.monthOfYear

    internal val year: Int
        get() = arguments?.getInt(ARG_YEAR, _currentDate.year) ?: _currentDate.year

    companion object {
        const val SET_DATA_BROADCAST = "PILLY_NOTIFY_BROADCAST"

        private const val ARG_MONTH = "month"
        private const val ARG_YEAR = "year"

        /**
         * Storing month and year in the arguments bundle lets the system recreate the fragment
         * with the same month.
         */
        fun newInstance(month: Int, year: Int) = MonthFragment().apply {
            arguments = bundleOf(ARG_MONTH to month, ARG_YEAR to year)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition stays held until setMonthData calls startPostponedEnterTransition
        // after the days are submitted.
        postponeEnterTransition()
        intAds = InterstitialAd(context).apply {
            adUnitId = "ca-app-pub-0000000000000000/0000000000"
            adListener = object : AdListener() {
                override fun onAdOpened() {
                    super.onAdOpened()
                    // The flag lives on MainActivity and is shared by every month fragment, so
                    // once one ad opens, the other fragments neither load nor show another.
                    MainActivity.isAdsShown = true
                }
            }
        }
        if (!MainActivity.isAdsShown) {
            intAds.loadAd(AdRequest.Builder().build())
        }

        // The launcher is registered in onCreate, because AndroidX requires result launchers to be
        // registered before the fragment is started. Only an explicit true for isUpdateNeeded
        // triggers a reload; a missing intent or a missing extra does nothing.
        settingsCallback = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            it?.data?.getBooleanExtra("isUpdateNeeded", false).also { updateNeeded ->
                if (updateNeeded == true) {
                    setMonthData()
                }
            }
        }

        monthAdapter.attachOnClickCallback(object : OnDayClickCallback {
            override fun onNotTakenClicked(position: Int, day: Int) {
                // The dialog's result replaces the model at this grid position, and tomorrow's
                // notification is then scheduled again so it reflects the new state.
                val dialog = TapDialogFragment.newInstance(day, month, year) {
                    monthAdapter.setPillModel(position, it)
                    NotifyHelper.setNotificationForTomorrow(context)
                }
                dialog.show(childFragmentManager, null)
            }

            override fun onTakenClicked(position: Int, pillModel: PillModel?) {
                // Tapping a taken day does nothing unless its model carries a note.
                if (pillModel?.note != null) {
                    val dialog = ShowNoteDialog.newInstance(pillModel)
                    dialog.show(childFragmentManager, null)
                }
            }

            override fun onTakenLongClicked(position: Int, view: View, pillModel: PillModel?) {
                // If pillModel is null, a popup choice has no effect because the let block is
                // skipped.
                context?.showPillPopup(view, pillModel) { payload ->
                    pillModel?.let { model ->
                        when (payload) {
                            PillPopupItem.CHANGE_TAKEN -> {
                                // The flag is flipped on the main thread and written to the
                                // database on the IO dispatcher. The adapter is refreshed back on
                                // the main thread only after the update call returns.
                                GlobalScope.launch(Dispatchers.Main) {
                                    with(model) {
                                        isAchieved = !isAchieved
                                        withContext(Dispatchers.IO) {
                                            App.db.pillsDao.update(this@with)
                                        }
                                        monthAdapter.setPillModel(position, this@with)
                                    }
                                }
                            }

                            PillPopupItem.NOTE -> {
                                val dialog =
                                    NoteDialogFragment.newInstance(model) {
                                        monthAdapter.setPillModel(position, it)
                                    }
                                dialog.show(childFragmentManager, null)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(
            R.layout.month_fragment_view,
            container,
            false
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkFirstLaunch()

        view.findViewById<RecyclerView>(R.id.monthRecyclerView).apply {
            adapter = monthAdapter
            layoutManager = FlexboxLayoutManager(context, FlexDirection.ROW).apply {
                justifyContent = JustifyContent.SPACE_BETWEEN
            }
        }

        view.findViewById<ImageButton>(R.id.monthBackward).setOnClickListener {
            if (!MainActivity.isAdsShown && intAds.isLoaded) {
                intAds.show()
            }
            view.findViewById<ImageButton>(R.id.monthBackward).animateBounceInfinity()
            // The month steps back and wraps 1 to 12. The year drops only when the result is 12,
            // which can only come from the wrap. Example: January 2024 gives month 12 and year
            // 2023.
            val month = month.minus(1).let { if (it < 1) 12 else it }
            val year = this.year.let { if (month == 12) it.minus(1) else it }
            activity?.toMainActivity()?.openMonthWithDate(month, year, true)
        }
        view.findViewById<ImageButton>(R.id.monthForward).setOnClickListener {
            if (!MainActivity.isAdsShown && intAds.isLoaded) {
                intAds.show()
            }
            view.findViewById<ImageButton>(R.id.monthForward).animateBounceInfinity()
            // The month steps forward and wraps 12 to 1, and the year rises only when the result
            // is 1. Example: December 2024 gives month 1 and year 2025.
            val month = month.plus(1).let { if (it > 12) 1 else it }
            val year = this.year.let { if (month == 1) it.plus(1) else it }
            activity?.toMainActivity()?.openMonthWithDate(month, year)
        }

        // On first launch the data is not loaded here; it waits for the intro screen to return OK
        // in checkFirstLaunch.
        if (!App.sp.isFirstLaunch()) {
            setMonthData()
        }
        initMonthYear()
        initSettingButton()
    }

    private fun checkFirstLaunch() {
        if (App.sp.isFirstLaunch()) {
            // Only the fragment showing the current month starts the intro, so neighbouring months
            // created at the same time do not each launch it.
            if (month == _currentDate.monthOfYear) {
                registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                    if (it.resultCode == Activity.RESULT_OK) {
                        setMonthData()
                    }
                }.launch(Intent(context, IntroActivity::class.java))
            }
        }
    }

    private fun setMonthData() {
        // The day list for this month and year is fetched inside the main-thread coroutine and
        // handed to the adapter before the layout hook is attached.
        GlobalScope.launch(Dispatchers.Main) {
            monthAdapter.submitDays(App.th.getDaysForMonth(month, year))
            view?.findViewById<RecyclerView>(R.id.monthRecyclerView)
                ?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                            v: View?,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                    ) {
                        v?.removeOnLayoutChangeListener(this)
                        view?.findViewById<MaterialTextView>(R.id.monthMonthTitle)?.fadeReveal()
                        view?.findViewById<LinearLayout>(R.id.monthMonthContainer)?.fadeReveal()
                    }
                })

            // This releases the transition held in onCreate. It is reached only when setMonthData
            // runs.
            startPostponedEnterTransition()
        }
    }

    private fun initMonthYear() {
        // Only the month part of this date matters. asText gives the month name in the default
        // locale.
        val dateTime = DateTime(year, month, 1, 1, 1)
        view?.findViewById<MaterialTextView>(R.id.monthMonthTitle)?.apply {
            text = dateTime.monthOfYear().asText
        }
        // Each month maps to its season's tint. Any value outside 1 to 12 falls through to the
        // accent colour.
        val color = when (month) {
            12, 1, 2 -> ContextCompat.getColor(requireContext(), R.color.tintColorWinter)
            3, 4, 5 -> ContextCompat.getColor(requireContext(), R.color.tintColorSpring)
            6, 7, 8 -> ContextCompat.getColor(requireContext(), R.color.tintColorSummer)
            9, 10, 11 -> ContextCompat.getColor(requireContext(), R.color.tintColorAutumn)
            else -> ContextCompat.getColor(requireContext(), R.color.colorAccent)
        }
        view?.findViewById<MaterialTextView>(R.id.monthMonthTitle)?.backgroundTintList = ColorStateList.valueOf(color)
        view?.findViewById<MaterialTextView>(R.id.monthMonthTitle)?.setOnClickListener {
            view?.findViewById<MaterialTextView>(R.id.monthMonthTitle)?.animateClick()
            // A tap on the title animates it and calls the adapter's setShowOnlyDays.
            monthAdapter.setShowOnlyDays()
        }
    }

    private fun initSettingButton() {
        // The handler is attached to MainActivity's settings button. The settings result comes
        // back through settingsCallback, which reloads the month only when isUpdateNeeded is true.
        activity?.toMainActivity()?.initOnSettingButtonClick {
            settingsCallback.launch(Intent(context, SettingsActivity::class.java))
        }
    }

    /**
     * Any intent matching SET_DATA_BROADCAST reloads the month; the intent's contents are ignored.
     */
    private val notifyBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            setMonthData()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so broadcasts reload the grid only while
        // this fragment is resumed.
        activity?.registerReceiver(notifyBroadcastReceiver, IntentFilter(SET_DATA_BROADCAST))
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(notifyBroadcastReceiver)
    }
}
