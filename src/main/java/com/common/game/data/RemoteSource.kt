package com.common.game.data

import com.base.BaseApp
import com.common.game.data.model.CheckUpdateData
import com.fruit.aqiangddx.R
import org.json.JSONObject
import java.net.URL

class RemoteSource {

    fun checkUpdate(): CheckUpdateData {
        val context = BaseApp.context
        val versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        val answer = JSONObject(URL(context.getString(R.string.update_server) + "checkUpdate?versionCode=" + versionCode).readText())
        val config = answer.optJSONObject("config") ?: return CheckUpdateData(null)
        return CheckUpdateData(CheckUpdateData.Config(config.getString("versionName"),
                config.getString("content"), config.getString("downloadUrl")))
    }
}
