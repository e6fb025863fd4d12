/*
 * Drives the app under Robolectric through the helpers launchSplash, launchMain and
 * deliverReferrer, and checks what Main's WebView is asked to load and with which headers. Within
 * a test, later launches see earlier state through the ReferralParamsFile preferences and the
 * CookieManager singleton, which the session test relies on. Referral values reach the load URL as
 * subid query parameters, with utm_medium in subid1 and utm_source in subid2. The file chooser
 * test registers a camera activity and a content provider under the MediaStore authority before
 * launching Main.
 */
package com.oblalin.island

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.view.ViewPager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.ImageView
import com.oblalin.island.referrer.ReferralReceiver
import com.oblalin.island.ui.main.Main
import com.oblalin.island.ui.main.Splash
import com.oblalin.island.util.WV
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * The same application object that the helpers launch into, so grants and preferences set
     * through it reach the activities they start.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val base = "http://localhost:8080/"

    /**
     * Every Main test reads the loaded URL and headers through the shadow of this WebView, found
     * by id vw.
     */
    private fun webOf(main: Main) = main.findViewById<WV>(R.id.vw)

    @Test
    fun splashShowsTheIconPageAndStartsMain() {
        // The manifest's launcher must be Splash, its pager must hold exactly one page showing the
        // icon mipmap, and it must start Main with no flag other than FLAG_ACTIVITY_CLEAR_TOP,
        // since the flags are compared whole.
        val splash = launchSplash()
        assertTrue(splash is Splash)
        val pager = splash.findViewById<ViewPager>(R.id.pv)
        assertEquals(1, pager.adapter!!.count)
        assertEquals(R.mipmap.icon, shadowOf(pager.findViewById<ImageView>(R.id.iv).drawable).createdFromResId)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(Main::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.flags)
    }

    @Test
    fun mainAsksForMissingPermissionsAndLoadsTheSiteBeforeAnyReferral() {
        val main = launchMain().get()
        // With no referral stored, every subid key still appears with an empty value.
        assertEquals("$base?subid1=&subid2=&subid3=&subid4=", shadowOf(webOf(main)).lastLoadedUrl)
        assertTrue(webOf(main).settings.javaScriptEnabled)
        // Neither permission is granted on a fresh host, so both are requested in one call,
        // storage first.
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions)

        // Once both are granted, a new launch must make no permission request at all.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, CAMERA)
        assertNull(shadowOf(launchMain().get()).lastRequestedPermission)
    }

    @Test
    fun newReferralReloadsOnlyWhileResumed() {
        val controller = launchMain()
        val web = shadowOf(webOf(controller.get()))
        // The referrer arrives URL-encoded as utm_source=ads&utm_medium=cpc, and the reload puts
        // cpc in subid1 and ads in subid2.
        deliverReferrer("utm_source%3Dads%26utm_medium%3Dcpc")
        assertEquals("$base?subid1=cpc&subid2=ads&subid3=&subid4=", web.lastLoadedUrl)

        // While paused, a new referral must not reload, so the last URL stays the first one.
        controller.pause()
        deliverReferrer("utm_content%3Dbanner")
        assertEquals("$base?subid1=cpc&subid2=ads&subid3=&subid4=", web.lastLoadedUrl)
        // The stored values merge: the earlier source ads survives beside the new content banner.
        val stored = ReferralReceiver.loadParams(app)
        assertEquals(listOf("ads", "banner"), listOf(stored.utmSource, stored.utmContent))
    }

    @Test
    fun sessionCookieIsKeptOnceAndSentOnTheNextStart() {
        val web = webOf(launchMain().get())
        val url = shadowOf(web).lastLoadedUrl
        val cookies = CookieManager.getInstance()
        cookies.setCookie(url, "a=1")
        cookies.setCookie(url, "PHPSESSID=abc123")
        shadowOf(web).webViewClient.onPageFinished(web, url)
        // A later session id must not replace the first one captured, and the other cookie a=1
        // must not be stored, so SESSION stays abc123.
        cookies.setCookie(url, "PHPSESSID=other")
        shadowOf(web).webViewClient.onPageFinished(web, url)
        val prefs = app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE)
        assertEquals("abc123", prefs.getString("SESSION", null))

        // Clearing cookies first shows that the next launch restores the session from preferences,
        // both as a Cookie header on its first load and in CookieManager for base.
        cookies.removeAllCookies(null)
        val next = shadowOf(webOf(launchMain().get()))
        assertEquals(mapOf("Cookie" to "PHPSESSID=abc123"), next.lastAdditionalHttpHeaders)
        assertEquals("PHPSESSID=abc123", cookies.getCookie(base))
    }

    @Test
    fun fileChooserAnswersWithTheCameraFileThePickOrNull() {
        // A camera activity registered for ACTION_IMAGE_CAPTURE gives the chooser a camera intent
        // to offer.
        val cameraApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp)
        // The provider sits under MediaStore.AUTHORITY, so the scan call that the test expects for
        // the camera file lands in it and is recorded.
        val scanner = Robolectric.setupContentProvider(MediaScanner::class.java, MediaStore.AUTHORITY)
        val controller = launchMain()
        val main = controller.get()
        val web = webOf(main)
        val answers = ArrayList<Array<Uri>?>()
        // Each call asks Main's chrome client for a chooser and returns the activity Main started
        // for a result, with its intent and request code.
        fun request() = shadowOf(main).run {
            shadowOf(web).webChromeClient!!.onShowFileChooser(web, ValueCallback { answers.add(it) }, params)
            nextStartedActivityForResult
        }
        fun choose() = request().intent

        val chooser = choose()
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = scanner.scanned.single()
        // The scanned name must be img_ with eight digits, an underscore, six digits, a further
        // part and .jpg.
        assertTrue(photo.matches(Regex(".*/img_\\d{8}_\\d{6}_[^/]*\\.jpg")))
        assertEquals("*/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // RESULT_OK without data must answer with the camera file, compared by path to the scanned
        // name.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(photo, answers[0]!!.single().path)

        val picked = Uri.parse("content://docs/1")
        // RESULT_OK with data must pass the picked URI back unchanged.
        shadowOf(main).receiveResult(choose(), Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(picked, answers[1]!!.single())

        // Two requests followed by one cancel must add exactly two null answers.
        choose()
        shadowOf(main).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), answers.drop(2))

        // The chooser is cancelled after the screen was recreated, which holds no pending request.
        val requestCode = request().requestCode
        // Passes only if the recreated activity takes this result without throwing.
        shadowOf(controller.recreate().get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun backWalksWebHistoryAndNeverClosesMain() {
        val main = launchMain().get()
        val web = shadowOf(webOf(main))
        // One history entry leaves nothing to go back to, so back must not call goBack; with a
        // second entry it calls goBack once, and Main never finishes either way.
        web.pushEntryToHistory(web.lastLoadedUrl)
        main.onBackPressed()
        assertEquals(0, web.goBackInvocations)
        web.pushEntryToHistory("${base}next")
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(main.isFinishing)
    }

    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }

    /** The phone's media scanner, which the host lacks: it hands out a content URI for each file it scans. */
    class MediaScanner : ContentProvider() {
        /**
         * Paths in call order; the URI returned for each carries its position, starting at 1.
         */
        val scanned = ArrayList<String>()
        override fun onCreate() = true
        /**
         * Records arg, which must be non-null, and returns the new content URI under EXTRA_STREAM.
         */
        override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
            scanned.add(arg!!)
            return Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/${scanned.size}")) }
        }
        /**
         * The remaining provider operations are not exercised and return null or zero.
         */
        override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
    }
}
