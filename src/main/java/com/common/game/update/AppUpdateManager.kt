/*
 * Shows an update dialog when the remote check returns update config, and relays download progress
 * and pause events from the download service to that dialog and to one registered listener.
 * Creating the object registers a broadcast receiver once, and from then on every progress or
 * pause broadcast goes to whichever dialog and listener are stored at that moment. checkUpdate
 * fetches the config on the IO dispatcher and then either builds a new dialog on the main thread
 * or runs the caller's runnable right away.
 */
package com.common.game.update

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.base.BaseApp
import com.common.game.data.RemoteSource
import com.common.game.data.model.CheckUpdateData
import com.common.game.ui.dialog.AppUpdateDialog
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

object AppUpdateManager {

    /**
     * Holds only the newest dialog, so broadcasts update that one; an earlier dialog is dismissed
     * before it is replaced.
     */
    private var mAppUpdateDialog: AppUpdateDialog? = null
    private var mIAppUpdateListener: IAppUpdateListener? = null

    internal val remoteSource: RemoteSource by lazy { RemoteSource() }

    const val ACTION_DOWNLOAD_PROGRESS = "com.fruit.aqiangddx.action.DOWNLOAD_PROGRESS"
    const val ACTION_DOWNLOAD_PAUSE = "com.fruit.aqiangddx.action.DOWNLOAD_PAUSE"

    const val EXTRA_PROGRESS = "progress"
    const val EXTRA_FILE_PATH = "file_path"
    const val EXTRA_DOWNLOAD_URL = "download_url"

    /**
     * Object initialization runs once per process, so the receiver is registered once, on first
     * access to the manager.
     */
    init {
        registerBroadcast()
    }

    private fun registerBroadcast() {
        val appUpdateReceiver = AppUpdateReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_DOWNLOAD_PROGRESS)
        intentFilter.addAction(ACTION_DOWNLOAD_PAUSE)

        BaseApp.context.registerReceiver(appUpdateReceiver, intentFilter)
    }

    class AppUpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
            when (intent.action) {
                ACTION_DOWNLOAD_PROGRESS -> {
                    // A broadcast without the extra reads as 0f; the service sends values from 0f
                    // to 1f.
                    val progress = intent.getFloatExtra(EXTRA_PROGRESS, 0f)
                    mIAppUpdateListener?.onProgressUpdate(progress)
                    mAppUpdateDialog?.updateProgress(progress)
                }
                ACTION_DOWNLOAD_PAUSE -> {
                    mAppUpdateDialog?.onDownloadPause()
                }
            }
        }
    }

    /**
     * The runnable runs when no config comes back or when the dialog is cancelled, so callers can
     * continue their own flow in either case.
     */
    suspend fun checkUpdate(activity: Activity, runnable: Runnable = Runnable {}) {
        // Fetch the update info off the main thread, then show the dialog on the main thread
        flow<Unit> {
            val config = remoteSource.checkUpdate().config
            if (config != null) {
                withContext(Dispatchers.Main) {
                    showUpdateDialog(activity, config, runnable)
                }
            } else {
                // This runs inside the flow body, which flowOn moves to the IO dispatcher, so the
                // runnable runs off the main thread here.
                runnable.run()
            }
        }
            .flowOn(Dispatchers.IO)
            .collect { }
    }

    fun setAppUpdateListener(appUpdateListener: IAppUpdateListener) {
        this.mIAppUpdateListener = appUpdateListener
    }

    internal fun showUpdateDialog(activity: Activity, appUpdateInfo: CheckUpdateData.Config, runnable: Runnable) {
        if (mAppUpdateDialog != null && mAppUpdateDialog!!.isShowing) {
            mAppUpdateDialog?.dismiss()
        }
        mAppUpdateDialog = AppUpdateDialog(activity, appUpdateInfo, object : AppUpdateDialog.OnUpdateListener {
            override fun onCancel() {
                runnable.run()
            }
        })
        mAppUpdateDialog?.show()
    }

    interface IAppUpdateListener {
        fun onProgressUpdate(progress: Float)
    }
}
