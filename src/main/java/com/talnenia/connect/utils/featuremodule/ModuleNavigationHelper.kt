/*
 * Starts the activity named by its full class name inside this app's package and passes the bundle
 * as extras. A name that does not resolve makes startActivity throw ActivityNotFoundException.
 */
package com.talnenia.connect.utils.featuremodule

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Stand-in for the on-demand module install: Google Play's install service is a host these machines
 * lack, so the module is taken as present and only its activity, named by class, is started with the bundle.
 */
object ModuleNavigationHelper {
    fun installAndLaunchModule(context: Context, moduleName: String, className: String, bundle: Bundle) {
        context.startActivity(Intent().setClassName(context.packageName, className).putExtras(bundle))
    }
}
