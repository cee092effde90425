// Stand-in for the uni-app x host runtime's DCloudApplication: hands the app context to UTSAndroid.
package io.dcloud.application

import android.app.Application
import io.dcloud.uts.UTSAndroid

open class DCloudApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        UTSAndroid.applicationCreated(this)
    }
}
