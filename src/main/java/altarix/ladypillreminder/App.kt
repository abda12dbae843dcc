package altarix.ladypillreminder

import android.app.Application
import android.content.Context

import net.danlew.android.joda.JodaTimeAndroid

import altarix.ladypillreminder.helpers.SharedHelper
import altarix.ladypillreminder.helpers.TimeHelper
import altarix.ladypillreminder.notifications.NotifyHelper
import altarix.ladypillreminder.room.Database

class App : Application() {
    companion object {
        val db = Database
        val sp = SharedHelper
        val th = TimeHelper
        val nh = NotifyHelper
    }

    /**
     * The order below matters: SharedHelper keeps its preferences in a lateinit field, so its
     * getters fail until sp.init has run.
     */
    override fun onCreate() {
        super.onCreate()
        val appContext: Context = this

        JodaTimeAndroid.init(appContext)
        db.init(appContext)
        sp.init(appContext)
        th.init()
        nh.init(appContext)
        // This stays last, so every helper above is set up before it runs.
        nh.checkNotificationAndSet()
    }
}
