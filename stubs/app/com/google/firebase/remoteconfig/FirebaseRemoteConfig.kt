// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served here). It
// plays the server: fetchAndActivate reads key=value lines from the file that the system property
// remote.config.file names, and fails, as offline, when none is named or it can't be read.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.io.File

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.instance

fun remoteConfigSettings(init: FirebaseRemoteConfigSettings.Builder.() -> Unit): FirebaseRemoteConfigSettings =
    FirebaseRemoteConfigSettings.Builder().apply(init).build()

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds = 0L

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor() {
    private var defaults: Map<String, Any> = emptyMap()
    private var active: Map<String, String> = emptyMap()

    /**
     * Settings are ignored here, unlike Firebase.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        this.defaults = defaults
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> = try {
        active = File(System.getProperty("remote.config.file")!!).readLines()
            .filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        Tasks.forResult(true)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun getString(key: String): String = (active[key] ?: defaults[key])?.toString() ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    /**
     * Only "true" counts here; Firebase also takes 1, t, yes, y and on.
     */
    fun getBoolean(key: String): Boolean = getString(key).toBoolean()

    companion object {
        internal val instance = FirebaseRemoteConfig()
    }
}
