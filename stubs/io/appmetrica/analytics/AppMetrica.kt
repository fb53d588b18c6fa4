// Stand-in for the AppMetrica SDK: the real one rejects the app's placeholder API key, and this
// one sends nothing anywhere.
package io.appmetrica.analytics

import android.content.Context

class AppMetricaConfig(val apiKey: String) {
    class Builder(private val apiKey: String) {
        fun build() = AppMetricaConfig(apiKey)
    }

    companion object {
        fun newConfigBuilder(apiKey: String) = Builder(apiKey)
    }
}

object AppMetrica {
    fun activate(context: Context, config: AppMetricaConfig) {}
}
