/*
 * Starts the app's shared setup when the process is created: Prefs first, then Koin with one
 * module. Helpers, the Room database and its DAO are singletons, while each injection of
 * BatchViewModel or DeviceViewModel builds a new instance, so screens don't share their LiveData.
 */
package com.talnenia.connect

import android.app.Application
import androidx.room.Room
import com.pixplicity.easyprefs.library.Prefs
import com.talnenia.connect.admin.views.batch.viewmodel.BatchViewModel
import com.talnenia.connect.devicelock.viewmodel.DeviceViewModel
import com.talnenia.connect.persistance.AppDatabase
import com.talnenia.connect.utils.DetectHtml
import com.talnenia.connect.utils.ToolbarHelper
import com.talnenia.connect.utils.Utils
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

class ConnectApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come first, since the view models read the token and the organisation from Prefs.
        Prefs.init(this)
        startKoin {
            androidContext(this@ConnectApplication)
            modules(module {
                single { Utils(androidContext()) }
                single { DetectHtml() }
                single { ToolbarHelper() }
                // The practice screen reads a question's stored state on the main thread.
                single {
                    Room.databaseBuilder(androidContext(), AppDatabase::class.java, "connect.db").allowMainThreadQueries().build()
                }
                // Taken from the database single, so every DAO user works on that one database.
                single { get<AppDatabase>().applicationDao() }
                factory { BatchViewModel() }
                factory { DeviceViewModel() }
            })
        }
    }
}
