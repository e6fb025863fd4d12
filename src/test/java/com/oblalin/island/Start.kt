package com.oblalin.island

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.oblalin.island.ui.main.Main
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The app's start in its host, Robolectric (the README's start command; not a test): delivers the
 * install referrer given as -Dreferrer=... as the store does, opens the launcher activity that the
 * manifest names, follows it into Main and prints the URL that Main's WebView loaded, with its headers.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        System.getProperty("referrer")?.let { deliverReferrer(it) }
        val web = shadowOf(launchMain().get().findViewById<WebView>(R.id.vw))
        println(web.lastLoadedUrl)
        web.lastAdditionalHttpHeaders?.forEach { (name, value) -> println("$name: $value") }
    }
}

/** Sends the store's INSTALL_REFERRER broadcast to this app and lets it be handled. */
fun deliverReferrer(referrer: String) {
    val app = RuntimeEnvironment.getApplication()
    app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER")
            .setPackage(app.packageName).putExtra("referrer", referrer))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the launcher activity that the manifest names, as the phone's launcher would. */
fun launchSplash(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(activityClass(launch), launch).setup().get()
}

/** Starts the launcher activity and then the activity that it starts. */
fun launchMain(): ActivityController<Main> {
    val next = shadowOf(launchSplash()).nextStartedActivity
    return Robolectric.buildActivity(activityClass<Main>(next), next).setup()
}

@Suppress("UNCHECKED_CAST")
fun <T : Activity> activityClass(intent: Intent) = Class.forName(intent.component!!.className) as Class<T>
