package com.fx.baselibrary.module

import okhttp3.Interceptor

/**
 * What a module hands to ApiManager: its base url, and an interceptor for the urls matching a
 * regex.
 */
class ModuleHelper(val host: String, val interceptor: Pair<String, Interceptor>)
