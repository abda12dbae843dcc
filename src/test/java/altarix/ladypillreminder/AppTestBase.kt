package altarix.ladypillreminder

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import altarix.ladypillreminder.helpers.SharedHelper
import altarix.ladypillreminder.helpers.TimeHelper
import altarix.ladypillreminder.notifications.broadcasts.NotifyBroadcast
import altarix.ladypillreminder.room.AppDatabase
import altarix.ladypillreminder.room.Database
import org.joda.time.DateTime
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Runs each test on the real App that Robolectric creates from the manifest. The app keeps its
 * database and WorkManager in statics, which outlive one test's data folder: they are dropped
 * after each test, so the next App starts them anew.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric leaves the process name of the parsed package empty; on a phone it is the package
     * name, and WorkManager runs work at once only in that default process.
     */
    @Before
    fun nameTheProcess() {
        app.applicationInfo.processName = app.packageName
    }

    @After
    fun dropStatics() {
        (WorkManager.getInstance(app) as WorkManagerImpl).apply {
            cancelAllWork().result.get()
            workDatabase.close()
        }
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Database::class.java.getDeclaredField("db").apply { isAccessible = true }.run {
            (get(null) as AppDatabase?)?.close()
            set(null, null)
        }
    }

    /** Runs the main looper until the condition holds: coroutines hop to IO and back. */
    fun waitFor(condition: () -> Boolean) {
        repeat(300) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /** A cycle that started on [start], as the intro leaves it. */
    fun setCycle(start: DateTime, active: Int = 21, rest: Int = 7, hour: Int = 9, minute: Int = 0) {
        SharedHelper.saveStartDate(start.millis)
        SharedHelper.savePeriodInfo(active, rest)
        SharedHelper.saveNotifyTime(hour, minute)
        SharedHelper.firstLaunchAchieved()
        TimeHelper.init()
    }

    fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Clicks the item of the popup menu that is open now. */
    fun clickPopupItem(title: String) {
        val windows = WindowManagerGlobal.getInstance()
        val list = windows.getRootView(windows.viewRootNames.last()).findListView()!!
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        list.performItemClick(null, position, 0)
        ShadowLooper.idleMainLooper()
    }

    private fun View.findListView(): ListView? = this as? ListView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findListView() } }

    fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)

    /** The reminder alarm: the one that broadcasts to NotifyBroadcast. */
    fun reminderAlarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.singleOrNull {
        shadowOf(it.operation).savedIntent.component?.className == NotifyBroadcast::class.java.name
    }
}
