/*
 * Hosts a WebView that loads a URL built from R.string.u and the stored referral values, and loads
 * it again whenever ReferralReceiver's update broadcast arrives while the activity is resumed. If
 * a non-empty value is stored under sessionKey in the referral prefs file, it is sent as a cookie
 * named sessionCookieName. The chrome client serves page file inputs on two paths: older WebViews
 * call openFileChooser, which stores fileUploadCallback, and Lollipop and later call
 * onShowFileChooser, which stores filePathCallback and also offers a camera capture into
 * cameraPath. onActivityResult answers whichever callback is pending with the picked or captured
 * URI, or null, and then clears it.
 */
package com.oblalin.island.ui.main

import android.app.Activity
import android.app.Fragment
import android.app.PictureInPictureParams
import android.app.SharedElementCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.oblalin.island.R
import com.oblalin.island.model.ReferralParams
import com.oblalin.island.referrer.ReferralReceiver
import com.oblalin.island.ui.base.activity.BaseActivity
import com.oblalin.island.util.WV
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class Main : BaseActivity() {

    private var webView: WV? = null
    private val REQUEST_CODE = 1
    /**
     * Registered in onResume and unregistered in onPause, so only update broadcasts that arrive
     * while the activity is resumed trigger a reload.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadPage()
        }
    }
    /**
     * Set before a chooser starts and answered once in onActivityResult; filePathCallback serves
     * Lollipop and later, fileUploadCallback older versions.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var fileUploadCallback: ValueCallback<Uri>? = null
    /**
     * A "file:" URI string for the last photo file; it is not cleared after use, and
     * onActivityResult falls back to it when the result carries no data.
     */
    private var cameraPath: String? = null
    private var sessionCookieName = "PHPSESSID"
    private val logTag = Splash::class.java.getSimpleName()
    private var sessionKey = "SESSION"

    override val layoutId: Int
        get() = R.layout.we

    /**
     * For example, medium "cpc", source "ads", content "" and term "x" give
     * "…?subid1=cpc&subid2=ads&subid3=&subid4=x". Values go in URL-encoded, so a "#" or "+" in
     * one stays in its parameter, and utm_campaign is not sent.
     */
    private fun buildUrl(params: ReferralParams): String {
        // The query string is appended with "?", so the base string is expected to carry no query
        // of its own.
        var url = getString(R.string.u)
        url += "?subid1=${Uri.encode(params.utmMedium)}"
        url += "&subid2=${Uri.encode(params.utmSource)}"
        url += "&subid3=${Uri.encode(params.utmContent)}"
        url += "&subid4=${Uri.encode(params.utmTerm)}"
        return url
    }

    private fun loadPage() {
        val params = ReferralReceiver.loadParams(applicationContext)
        val url = buildUrl(params)
        Log.d("MainURL", "lur: $url")
        // getString with a "" default returns "" for a missing key, so the !! holds unless null
        // was stored explicitly.
        val sessionId = getSharedPreferences(ReferralReceiver.getPrefsFileName(), Context.MODE_PRIVATE).getString(sessionKey, "")
        if (sessionId!!.isNotEmpty()) {
            val sessionCookie = "$sessionCookieName=$sessionId"
            val additionalHttpHeaders = HashMap<String, String>()
            val cookieManager = CookieManager.getInstance()
            additionalHttpHeaders.put("Cookie", sessionCookie)
            // The header covers this first request; setting the cookie for the base URL lets the
            // page's later requests carry it too.
            cookieManager.setCookie(getString(R.string.u), sessionCookie)
            webView?.loadUrl(url, additionalHttpHeaders)
        } else {
            webView?.loadUrl(url)
        }
    }

    override fun setup(savedInstanceState: Bundle?) {
        // Permissions are requested without waiting for the answer; the page loads below either
        // way, and the camera file in createImageFile depends on storage access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
                ActivityCompat.requestPermissions(this,
                        arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                android.Manifest.permission.CAMERA), 1)
        }
        webView = findViewById<WV>(R.id.vw)
        val cookieManager = CookieManager.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the WebView is passed so cookies set by third-party frames are
            // accepted for it; below that only the global cookie switch exists.
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        } else {
            cookieManager.setAcceptCookie(true)
        }
        webView!!.setWebChromeClient(object : WebChromeClient() {
            // The openFileChooser overloads store fileUploadCallback, which onActivityResult answers below
            // Lollipop. All of them open a chooser for any openable file type.
            fun openFileChooser(uploadMsg: ValueCallback<Uri>) {
                fileUploadCallback = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_CODE)
            }

            fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
                fileUploadCallback = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        REQUEST_CODE)
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
                fileUploadCallback = uploadMsg
                val i = Intent(Intent.ACTION_GET_CONTENT)
                i.addCategory(Intent.CATEGORY_OPENABLE)
                i.type = "*/*"
                startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_CODE)
            }

            override fun onShowFileChooser(
                    webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                // A chooser still pending is answered with null before being replaced, so the
                // earlier request finishes.
                if (this@Main.filePathCallback != null) {
                    this@Main.filePathCallback!!.onReceiveValue(null)
                }
                this@Main.filePathCallback = filePathCallback
                var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent!!.resolveActivity(packageManager) != null) {
                    // Create the File where the photo should go
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", cameraPath)
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                        Log.e(logTag, "Image file creation failed", ex)
                    }

                    // cameraPath changes only when a file was made; if creation failed, the camera
                    // intent is dropped and only the file picker is offered.
                    if (photoFile != null) {
                        cameraPath = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
                    } else {
                        takePictureIntent = null
                    }
                }
                // The picker accepts any openable type; the camera intent, when present, is added
                // as an extra choice.
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.type = "*/*"
                val intentArray: Array<Intent> = if (takePictureIntent != null)
                    arrayOf(takePictureIntent)
                else
                    arrayOf(Intent())
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                ActivityCompat.startActivityForResult(this@Main, chooserIntent, REQUEST_CODE, null)

                // Returning true tells the WebView the app owns the request and will call
                // filePathCallback.
                return true
            }
        })
        loadPage()
    }

    @Throws(IOException::class)
    fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        // createTempFile inserts random characters between this prefix and ".jpg", so two calls in
        // the same second still get different files. An IOException reaches onShowFileChooser,
        // which logs it and drops the camera option.
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir      /* directory */
        )
    }

    override fun getIntent(): Intent {
        return super.getIntent()
    }

    override fun getWindowManager(): WindowManager {
        return super.getWindowManager()
    }

    override fun hasWindowFocus(): Boolean {
        return super.hasWindowFocus()
    }

    override fun isImmersive(): Boolean {
        return super.isImmersive()
    }

    override fun isVoiceInteraction(): Boolean {
        return super.isVoiceInteraction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Splits on the same SDK boundary as the two chooser paths, so the callback answered here
        // is the one that path stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results:Array<Uri>? = null

            // A cancelled result or another request code leaves results null, which is still
            // delivered below so the page learns that no file was chosen.
            if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE) {
                if (filePathCallback == null) {
                    return
                }

                // A camera capture given EXTRA_OUTPUT returns no data URI, so the path saved in
                // onShowFileChooser becomes the result.
                if (intent == null || intent.data == null) {
                    if (cameraPath != null) {
                        val cameraUri = Uri.parse(cameraPath)
                        results = arrayOf(cameraUri)
                    }
                } else {
                    val dataString = intent.dataString
                    if (dataString != null) {
                        val pickedUri = Uri.parse(dataString)
                        results = arrayOf(pickedUri)
                    }
                }
            }

            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
        } else {
            if (requestCode == REQUEST_CODE) {

                if (fileUploadCallback == null) {
                    return
                }

                // A cancel or a missing intent is reported as null.
                val result = if (intent == null || resultCode != Activity.RESULT_OK) null else intent.data

                fileUploadCallback!!.onReceiveValue(result)
                fileUploadCallback = null
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onPause() {
        // Pairs with the registration in onResume; without it the receiver would stay registered
        // after the activity leaves the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                IntentFilter(ReferralReceiver.getUpdateAction()))
        super.onResume()
    }

    override fun onBackPressed() {
        // With no history, back does nothing and the activity stays open.
        if (webView!!.canGoBack())
            webView?.goBack()
    }

    override fun onContextItemSelected(item: MenuItem?): Boolean {
        return super.onContextItemSelected(item)
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyShortcut(keyCode, event)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean, newConfig: Configuration?) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
    }

    override fun onProvideAssistData(data: Bundle?) {
        super.onProvideAssistData(data)
    }

    override fun registerForContextMenu(view: View?) {
        super.registerForContextMenu(view)
    }

    override fun setExitSharedElementCallback(callback: SharedElementCallback?) {
        super.setExitSharedElementCallback(callback)
    }

    override fun setPictureInPictureParams(params: PictureInPictureParams?) {
        super.setPictureInPictureParams(params)
    }

    override fun setShowWhenLocked(showWhenLocked: Boolean) {
        super.setShowWhenLocked(showWhenLocked)
    }

    override fun startActivityFromFragment(fragment: Fragment?, intent: Intent?, requestCode: Int) {
        super.startActivityFromFragment(fragment, intent, requestCode)
    }

    override fun startNextMatchingActivity(intent: Intent?): Boolean {
        return super.startNextMatchingActivity(intent)
    }

    override fun startNextMatchingActivity(intent: Intent?, options: Bundle?): Boolean {
        return super.startNextMatchingActivity(intent, options)
    }
}
