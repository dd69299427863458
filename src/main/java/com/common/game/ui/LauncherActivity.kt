package com.common.game.ui

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.common.game.update.AppUpdateManager
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class LauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MainScope().launch {
            AppUpdateManager.checkUpdate(this@LauncherActivity) { Log.i("Game", "the game goes on") }
        }
    }
}
