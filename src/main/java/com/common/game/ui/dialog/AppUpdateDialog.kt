package com.common.game.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.common.game.data.model.CheckUpdateData
import com.common.game.update.AppUpdateManager
import com.common.game.update.AppUpdateService
import com.fruit.aqiangddx.R
import java.io.File

class AppUpdateDialog(activity: Activity, config: CheckUpdateData.Config, listener: OnUpdateListener) : Dialog(activity) {

    init {
        setContentView(R.layout.dialog_app_update)
        setCancelable(false)
        findViewById<TextView>(R.id.tv_title)!!.text = context.getString(R.string.update_title, config.versionName)
        findViewById<TextView>(R.id.tv_content)!!.text = config.content
        findViewById<Button>(R.id.btn_update)!!.setOnClickListener {
            it.isEnabled = false
            context.startService(Intent(context, AppUpdateService::class.java)
                    .putExtra(AppUpdateManager.EXTRA_DOWNLOAD_URL, config.downloadUrl)
                    .putExtra(AppUpdateManager.EXTRA_FILE_PATH, File(context.filesDir, "update.apk").path))
        }
        findViewById<Button>(R.id.btn_cancel)!!.setOnClickListener {
            dismiss()
            listener.onCancel()
        }
    }

    fun updateProgress(progress: Float) {
        findViewById<ProgressBar>(R.id.pb_progress)!!.progress = (progress * 100).toInt()
    }

    fun onDownloadPause() {
        findViewById<Button>(R.id.btn_update)!!.apply {
            setText(R.string.update_paused)
            isEnabled = true
        }
    }

    interface OnUpdateListener {
        fun onCancel()
    }
}
