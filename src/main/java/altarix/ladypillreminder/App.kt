/*
 * Application subclass that exposes the database, preferences, time and notification helpers
 * through its companion and initializes each of them once at process start.
 */
package altarix.ladypillreminder

import android.app.Application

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

    override fun onCreate() {
        super.onCreate()

        JodaTimeAndroid.init(this)
        db.init(this)
        sp.init(this)
        th.init()
        nh.init(this)
        // Runs last, so every helper it may rely on is already initialized.
        nh.checkNotificationAndSet()
    }
}
