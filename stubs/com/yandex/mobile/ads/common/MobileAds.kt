// Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: it loads no ads and
// only reports that initialisation is done.
package com.yandex.mobile.ads.common

import android.content.Context

interface InitializationListener {
    fun onInitializationCompleted()
}

object MobileAds {
    fun initialize(context: Context, listener: InitializationListener) = listener.onInitializationCompleted()
}
