package com.common.game.data.model

data class CheckUpdateData(val config: Config?) {

    data class Config(val versionName: String, val content: String, val downloadUrl: String)
}
