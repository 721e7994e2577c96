package com.pritelor.client

import android.content.Context
import org.json.JSONObject

/** Stores the chosen server and the login session (token + user). */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("chat", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = (sp.getString("server", null) ?: "https://chatserver.example").trimEnd('/')
        set(v) = sp.edit().putString("server", v.trim().trimEnd('/')).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var user: User?
        get() = sp.getString("user", null)?.let { runCatching { User.from(JSONObject(it)) }.getOrNull() }
        set(v) = sp.edit().putString("user", v?.toJson()).apply()

    var lastUsername: String
        get() = sp.getString("lastUsername", "") ?: ""
        set(v) = sp.edit().putString("lastUsername", v).apply()

    /** The address the server's host resolved to when it was last saved; null when the lookup failed. */
    var resolvedIp: String?
        get() = sp.getString("resolvedIp", null)
        set(v) = sp.edit().putString("resolvedIp", v).apply()
}
