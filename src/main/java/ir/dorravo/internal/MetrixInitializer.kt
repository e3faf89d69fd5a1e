/*
 * A content provider used only as the core's start hook: onCreate builds the core component,
 * registers it, hooks sessions to activity lifecycles and starts the user-id check. Its data
 * operations do nothing: query and getType give null, insert gives null, delete and update report
 * 0 rows.
 */
package ir.dorravo.internal

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import ir.dorravo.di.CoreComponent

/**
 * The analytics core's start: the Android host creates this manifest provider when the app starts.
 * The analytics server's address is the manifest meta-data [SERVER_URL].
 */
internal class MetrixInitializer : ContentProvider() {
    override fun onCreate(): Boolean {
        val application = context!!.applicationContext as Application
        val metaData = application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA).metaData
        val component = CoreComponent(application, metaData.getString(SERVER_URL)!!)
        // Registered before anything else runs, so stamps and the user-id check can find it
        // through MetrixInternals.
        MetrixInternals.registerComponent(CoreComponent::class.java, component)
        // Registered during app start, before any activity is created, so the first activity's
        // callbacks reach the session.
        application.registerActivityLifecycleCallbacks(component.sessionProvider)
        component.userIdProvider().checkUserIdStatus()
        // true reports the provider as loaded.
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val SERVER_URL = "ir.dorravo.SERVER_URL"
    }
}
