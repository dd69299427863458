package com.common.game.utils

import android.content.Context
import com.base.BaseApp

object UpdateCache {

    private val prefs get() = BaseApp.context.getSharedPreferences("update_cache", Context.MODE_PRIVATE)

    fun getCachedMd5(url: String): String? = prefs.getString(url, null)

    fun cacheMd5(url: String, md5: String) = prefs.edit().putString(url, md5).apply()
}
