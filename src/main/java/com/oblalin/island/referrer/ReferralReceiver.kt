/*
 * Receives the Play Store install-referrer broadcast, URL-decodes its "referrer" extra, splits it
 * into key/value pairs and keeps only the five utm_* values in a private SharedPreferences file.
 * After saving, it sends a local broadcast with the update action so a listening screen can
 * reload. loadParams reads the same file back as ReferralParams. The companion getters expose the
 * action name, file name and keys so other classes use the same values as the writer.
 */
package com.oblalin.island.referrer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.oblalin.island.model.ReferralParams
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class ReferralReceiver : BroadcastReceiver() {
    companion object {
        fun getUpdateAction(): String {
            return updateAction
        }

        fun getPrefsFileName(): String {
            return prefsFileName
        }

        fun getUtmKeys(): Array<String> {
            return utmKeys
        }

        fun getLookupKey(): String {
            return lookupKey
        }
        private val updateAction = "upd_data"
        private val prefsFileName = "ReferralParamsFile"
        private val lookupKey = "12sFNqsg"
        private val utmKeys = arrayOf("utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign")
        /**
         * Only keys listed in utmKeys are written; any other referrer key is dropped, and a utm
         * key missing from par keeps the value an earlier call stored. commit() writes
         * synchronously, so the values are stored before onReceive sends its update broadcast.
         */
        fun saveParams(context: Context, par: Map<String, String>) {
            val settings = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            val editor = settings.edit()
            for (key in utmKeys) {
                if (par[key] != null) editor.putString(key, par[key])
            }
            editor.commit()
        }

        /**
         * A key never stored reads as "", so before any referrer arrives all five fields are empty
         * strings. Arguments follow the utmKeys order: source, medium, term, content, campaign.
         */
        fun loadParams(context: Context): ReferralParams {
            val settings = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE)
            val utm_source = settings.getString(utmKeys[0], "")
            val utm_medium = settings.getString(utmKeys[1], "")
            val utm_term = settings.getString(utmKeys[2], "")
            val utm_content = settings.getString(utmKeys[3], "")
            val utm_campaign = settings.getString(utmKeys[4], "")
            return ReferralParams(utm_source, utm_medium, utm_term, utm_content, utm_campaign)
        }

        override fun equals(other: Any?): Boolean {
            return super.equals(other)
        }

        override fun hashCode(): Int {
            return super.hashCode()
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        val par = HashMap<String, String>()
        if (intent == null) {
            probe()
            return
        }
        val action = intent.action
        // Any other action is ignored and nothing is saved or broadcast.
        if (action != "com.android.vending.INSTALL_REFERRER")
            return
        val referrer: String = intent.getStringExtra("referrer") ?: return
        if (referrer.isEmpty())
            return
        val referrerDecoded: String
        try {
            // The whole string is decoded before splitting, so
            // "utm_source%3Dads%26utm_medium%3Dcpc" becomes "utm_source=ads&utm_medium=cpc" and
            // yields two pairs.
            referrerDecoded = URLDecoder.decode(referrer, "UTF-8")
        } catch (unsupportedEncodingException: UnsupportedEncodingException) {
            return
        }
        try {
            val split = referrerDecoded.split("&").dropLastWhile { it.isEmpty() }
            for (pair in split) {
                // dropLastWhile removes trailing empty pieces, so "utm_term" and "utm_term=" both
                // give one piece and store "AndroidApp", while "a=b=c" gives three pieces and is
                // skipped. A repeated key keeps its last value.
                val kv = pair.split("=").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (kv.size == 1) {
                    par[kv[0]] = "AndroidApp"
                } else if (kv.size == 2) {
                    par[kv[0]] = kv[1]
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when no pair was parsed; the listener is still notified and reloads with the
        // stored values.
        saveParams(context, par)
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(getUpdateAction()))
    }

    fun probe() {
        val str = lookupKey + "World"
        add(1, 2)
    }

    fun add(a: Int, b: Int): Int {
        return a + b
    }
}
