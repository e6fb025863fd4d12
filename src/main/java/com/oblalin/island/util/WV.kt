/*
 * Extends WebView so that URLs passed to loadUrl can be taken over by registered handlers, XML
 * attributes can set up its WebSettings, and a session cookie is saved to shared preferences. Each
 * constructor runs an init method, which installs a WebViewClient and a WebChromeClient and then
 * clears the cache and history. A loadUrl call passes its URI to dispatchUri first, and only if no
 * handler claims it does it reach WebView's own loading. When a page finishes loading, the client
 * reads the cookie with getCookieValue and writes its value under sessionKey, but only while no
 * value is stored yet.
 */
package com.oblalin.island.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.oblalin.island.R
import com.oblalin.island.referrer.ReferralReceiver

class WV : WebView {

    /**
     * Checked in insertion order by dispatchUri, so when several handlers match the same URI, the
     * earliest one wins.
     */
    private val uriHandlers = ArrayList<URIHandler>();

    private var policy: UriPolicy = UriPolicy.STOP

    private val entries = ArrayList<Any>();

    /**
     * Name of the cookie that onPageFinished looks up for the loaded URL, read through the
     * companion getter.
     */
    private var sessionCookieName = "PHPSESSID"

    /**
     * Preference key for the saved cookie value, in the file named by
     * ReferralReceiver.getPrefsFileName().
     */
    private var sessionKey = "SESSION"

    constructor(context: Context) : super(context) {
        // Created in code without attributes, so applySettings never runs and every WebSettings
        // value stays at WebView's default.
        initWebView(context)
    }

    constructor(context: Context, attrs : AttributeSet) : super(context, attrs) {
        // Inflated from XML, so the IslandWebView attributes are applied before the clients are
        // installed.
        initWebViewWithAttributes(context, attrs)
    }

    constructor(context: Context, attrs : AttributeSet, defStyleAttr : Int) : super(context, attrs, defStyleAttr) {
        initWebViewWithAttributes(context, attrs)
    }

    private fun initWebView(context: Context) {
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                val pref = context.getSharedPreferences(ReferralReceiver.getPrefsFileName(), Context.MODE_PRIVATE)
                val cookie : String? = getCookieValue(url!!, getSessionCookieName(this@WV))


                // The value is written only while the stored one is empty, so the first non-empty
                // cookie stays. With nothing stored and a cookie of "abc", "abc" is saved, and a
                // later page with "def" leaves "abc" in place. commit() writes synchronously on
                // the calling thread.
                if (pref.getString(getSessionKey(this@WV), "")!!.isEmpty()) {
                    if (cookie != null && cookie.isNotEmpty()) {
                        pref.edit().putString(getSessionKey(this@WV), cookie).commit()
                    }
                }

            }
        }
        webChromeClient = WebChromeClient()
        // Passing true also deletes the disk cache files, and clearHistory empties the
        // back/forward list, so each new view starts without cached content.
        clearCache(true)
        clearHistory()
    }

    private fun initWebViewWithAttributes(context: Context, attrs: AttributeSet) {
        val a: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.IslandWebView)

        // The TypedArray has to be read before recycle() on the next line, because it must not be
        // touched after being recycled.
        applySettings(a)

        a.recycle()

        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // This client does the same work as the one in initWebView, so a change to the cookie
        // handling has to be made in both places.
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val pref = context.getSharedPreferences(ReferralReceiver.getPrefsFileName(), Context.MODE_PRIVATE)
                val cookie : String? = getCookieValue(url!!, getSessionCookieName(this@WV))

                if (pref.getString(getSessionKey(this@WV), "")!!.isEmpty()) {
                    if (cookie != null && cookie.isNotEmpty()) {
                        pref.edit().putString(getSessionKey(this@WV), cookie).commit()
                    }
                }

            }
        }
        webChromeClient = WebChromeClient()
        clearCache(true)
        clearHistory()
    }

    /**
     * Returns true after the first handler whose matches() accepts the URI has handled it, and
     * later handlers are not asked. Returns false when the list is empty or no handler matches,
     * which lets the caller load the URL normally.
     */
    private fun dispatchUri(uri: Uri) : Boolean {
        for (uriHandler in uriHandlers) {
            if (!uriHandler.matches(uri)) {
                continue
            }

            uriHandler.handle(uri)
            return true
        }

        return false
    }

    /**
     * CookieManager gives the URL's cookies as one string such as "x=1; PHPSESSID=abc". The string
     * is split on "; ", the first entry containing cookieName anywhere in it is picked, and the
     * text after its first '=' is returned, "abc" in this example. Returns null when there are no
     * cookies for the URL or no entry contains the name.
     */
    fun getCookieValue(url : String, cookieName : String) : String? {
        val cookieManager = CookieManager.getInstance();
        val cookies = cookieManager.getCookie(url) ?: return null

        return cookies
            .split("; ")
            .firstOrNull { it.contains(cookieName) }
            ?.split("=")
            ?.get(1)
    }

    override fun loadUrl(url: String) {
        // get URI from url
        var uri = Uri.parse(url)

        // When a handler claims the URI, WebView never loads it and no page callbacks follow.
        if (dispatchUri(uri)) {
            return
        }

        super.loadUrl(url);
    }

    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
        // get URI from url
        var uri = Uri.parse(url)

        // The extra headers go only to the real load, and they are dropped when a handler takes
        // the URI instead.
        if (dispatchUri(uri)) {
            return
        }

        super.loadUrl(url, additionalHttpHeaders)
    }


    /**
     * Each attribute falls back to the default given in its getter when absent from the XML.
     * JavaScript, file access, content access, zoom, geolocation and wide viewport default to on,
     * while DOM storage, databases and app cache default to off. It is public, so calling it again
     * with another TypedArray replaces every setting below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun applySettings(args: TypedArray) {
        // Access values from attributes
        val blockNetworkImage = args.getBoolean(R.styleable.IslandWebView_blockNetworkImage, false)
        val blockNetworkLoads = args.getBoolean(R.styleable.IslandWebView_blockNetworkLoads, false)
        val builtInZoomControls = args.getBoolean(R.styleable.IslandWebView_builtInZoomControls, false)
        val allowFileAccess = args.getBoolean(R.styleable.IslandWebView_allowFileAccess, true)
        val allowFileAccessFromFileURLs = args.getBoolean(R.styleable.IslandWebView_allowFileAccessFromFileURLs, false)
        val allowUniversalAccessFromFileURLs = args.getBoolean(R.styleable.IslandWebView_allowUniversalAccessFromFileURLs, false)
        val appCacheEnabled = args.getBoolean(R.styleable.IslandWebView_appCacheEnabled, false)
        val javaScriptEnabled = args.getBoolean(R.styleable.IslandWebView_javaScriptEnabled, true)
        val loadWithOverviewMode = args.getBoolean(R.styleable.IslandWebView_loadWithOverviewMode, false)
        val loadsImagesAutomatically = args.getBoolean(R.styleable.IslandWebView_loadsImagesAutomatically, true)
        val supportMultipleWindows = args.getBoolean(R.styleable.IslandWebView_supportMultipleWindows, false)
        val databaseEnabled = args.getBoolean(R.styleable.IslandWebView_databaseEnabled, false)
        val displayZoomControls = args.getBoolean(R.styleable.IslandWebView_displayZoomControls, false)
        val allowContentAccess = args.getBoolean(R.styleable.IslandWebView_allowContentAccess, true)
        val javaScriptCanOpenWindowsAutomatically = args.getBoolean(R.styleable.IslandWebView_javaScriptCanOpenWindowsAutomatically, true)
        val saveFormData = args.getBoolean(R.styleable.IslandWebView_saveFormData, true)
        val geolocationEnabled = args.getBoolean(R.styleable.IslandWebView_geolocationEnabled, true)
        val useWideViewPort = args.getBoolean(R.styleable.IslandWebView_useWideViewPort, true)
        val needInitialFocus = args.getBoolean(R.styleable.IslandWebView_needInitialFocus, false)
        // Read as a raw int and passed straight to setCacheMode, so the XML value has to be one of
        // the WebSettings cache-mode constants.
        val cacheMode = args.getInt(R.styleable.IslandWebView_cacheMode, WebSettings.LOAD_DEFAULT)
        val supportZoom = args.getBoolean(R.styleable.IslandWebView_supportZoom, true)
        val domStorageEnabled = args.getBoolean(R.styleable.IslandWebView_domStorageEnabled, false)


        val webViewSettings : WebSettings = settings

        // API 21 and up gets mixed-content compatibility mode and a hardware layer, API 19 and 20
        // get only the hardware layer, and anything older gets a software layer. An API 19 device,
        // for example, keeps its default mixed-content behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webViewSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webViewSettings.setAllowContentAccess(allowContentAccess)
        webViewSettings.setSupportMultipleWindows(supportMultipleWindows)
        webViewSettings.setSupportZoom(supportZoom)
        webViewSettings.setUseWideViewPort(useWideViewPort)
        webViewSettings.setLoadWithOverviewMode(loadWithOverviewMode)
        webViewSettings.setBuiltInZoomControls(builtInZoomControls)
        webViewSettings.setCacheMode(cacheMode)
        webViewSettings.setDomStorageEnabled(domStorageEnabled)
        webViewSettings.setAllowFileAccess(allowFileAccess)
        webViewSettings.setGeolocationEnabled(geolocationEnabled)
        webViewSettings.javaScriptCanOpenWindowsAutomatically =
            javaScriptCanOpenWindowsAutomatically
        webViewSettings.javaScriptEnabled = javaScriptEnabled
        webViewSettings.setNeedInitialFocus(needInitialFocus)
        webViewSettings.setSaveFormData(saveFormData)
        webViewSettings.setAllowUniversalAccessFromFileURLs(allowUniversalAccessFromFileURLs)
        webViewSettings.setAppCacheEnabled(appCacheEnabled)
        webViewSettings.setBlockNetworkImage(blockNetworkImage)
        webViewSettings.loadsImagesAutomatically = loadsImagesAutomatically

        webViewSettings.setDatabaseEnabled(databaseEnabled)
        webViewSettings.setDisplayZoomControls(displayZoomControls)
        webViewSettings.setAllowFileAccessFromFileURLs(allowFileAccessFromFileURLs)
        webViewSettings.setBlockNetworkLoads(blockNetworkLoads)
        // Only set on API 18 and below, so newer releases never see this call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webViewSettings.savePassword = false
        }


    }

    override fun destroyDrawingCache() {
        super.destroyDrawingCache()
    }

    override fun getDisplay(): Display {
        return super.getDisplay()
    }

    override fun getFocusable(): Int {
        return super.getFocusable()
    }

    override fun getRightPaddingOffset(): Int {
        return super.getRightPaddingOffset()
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyShortcut(keyCode, event)
    }

    override fun postInvalidateDelayed(
        delayMilliseconds: Long,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom)
    }

    override fun setBackgroundTintList(tint: ColorStateList?) {
        super.setBackgroundTintList(tint)
    }

    override fun setHorizontalScrollBarEnabled(horizontalScrollbarEnabled: Boolean) {
        super.setHorizontalScrollBarEnabled(horizontalScrollbarEnabled)
    }

    override fun setLongClickable(longClickable: Boolean) {
        super.setLongClickable(longClickable)
    }

    override fun setPivotY(pivotY: Float) {
        super.setPivotY(pivotY)
    }

    override fun setPressed(pressed: Boolean) {
        super.setPressed(pressed)
    }

    override fun setTooltipText(tooltipText: CharSequence?) {
        super.setTooltipText(tooltipText)
    }

    companion object {
        /**
         * These getters read the private fields of the given instance and are called from the
         * client callbacks with this@WV.
         */
        fun getSessionCookieName(wv: WV) : String {
            return wv.sessionCookieName
        }

        fun getSessionKey(wv: WV) : String {
            return wv.sessionKey;
        }

    }

    private inner class ProgressChromeClient : WebChromeClient(){
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

        }
    }



}
