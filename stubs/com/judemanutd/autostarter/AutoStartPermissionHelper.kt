// Stand-in for the auto-start helper library (com.judemanutd.autostarter), which the package
// registry does not serve. Written from this app's two callers, with only the members they call:
// it asks the PackageManager whether one of a few phone makers' auto-start settings screens can be
// opened, and opens it.
package com.judemanutd.autostarter

import android.content.ComponentName
import android.content.Context
import android.content.Intent

class AutoStartPermissionHelper private constructor() {
    private val autoStartScreens = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
    )

    /**
     * The first of the known screens that this device can open, or null.
     */
    private fun findScreen(context: Context): Intent? = autoStartScreens
        .map { Intent().setComponent(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        .firstOrNull { context.packageManager.resolveActivity(it, 0) != null }

    fun isAutoStartPermissionAvailable(context: Context): Boolean = findScreen(context) != null

    /**
     * Opens the auto-start settings screen; false when the device has none.
     */
    fun getAutoStartPermission(context: Context): Boolean {
        val screen = findScreen(context) ?: return false
        context.startActivity(screen)
        return true
    }

    companion object {
        private val instance = AutoStartPermissionHelper()

        fun getInstance() = instance
    }
}
