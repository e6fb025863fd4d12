/*
 * Checks ReferralReceiver through a real broadcast and by direct calls. A store INSTALL_REFERRER
 * broadcast with a URL-encoded referrer must write its utm values into the ReferralParamsFile
 * preferences and send exactly one local upd_data broadcast.
 */
package com.oblalin.island

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import com.oblalin.island.referrer.ReferralReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReferralReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE)

    @Test
    fun installReferrerStoresTheUtmValuesAndTellsTheApp() {
        var told = 0
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { told++ }
        }, IntentFilter("upd_data"))

        // Decoded, the referrer is utm_source=ads&utm_term=&gclid=x: gclid must be dropped, and
        // the empty utm_term must be stored as AndroidApp.
        deliverReferrer("utm_source%3Dads%26utm_term%3D%26gclid%3Dx")

        assertEquals(mapOf("utm_source" to "ads", "utm_term" to "AndroidApp"), prefs.all)
        assertEquals(1, told)
    }

    @Test
    fun otherActionsAndMissingReferrersChangeNothing() {
        val receiver = ReferralReceiver()
        val action = "com.android.vending.INSTALL_REFERRER"
        // A null intent, another action, a missing referrer and an empty referrer must each leave
        // the preferences empty.
        receiver.onReceive(app, null)
        receiver.onReceive(app, Intent("other").putExtra("referrer", "utm_source%3Dads"))
        receiver.onReceive(app, Intent(action))
        receiver.onReceive(app, Intent(action).putExtra("referrer", ""))
        assertTrue(prefs.all.isEmpty())
    }
}
