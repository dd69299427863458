/*
 * Downloads an update package in a background worker and installs it, and reuses a file already on
 * disk when its MD5 matches the digest cached for the same URL. The intent must carry the download
 * URL and the target path. When the file matches, the service broadcasts full progress and
 * installs without fetching. Otherwise a download task sends fractional progress broadcasts while
 * it runs. A complete, full-length file gets its digest cached, a 1f broadcast and an install, and
 * every other outcome sends a pause broadcast. AppUpdateManager's receiver passes these broadcasts
 * on to the dialog and listener.
 */
package com.common.game.update

import android.app.IntentService
import android.content.Intent
import android.text.TextUtils
import android.util.Base64

import com.base.BaseApp
import com.common.game.utils.ApkInstaller
import com.common.game.utils.UpdateCache
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class AppUpdateService : IntentService {

    constructor() : super(AppUpdateService::class.java.simpleName)

    constructor(name: String) : super(name)

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }
        // Both extras are required; if either is missing, the !! throws.
        val downloadUrl = intent.getStringExtra(AppUpdateManager.EXTRA_DOWNLOAD_URL)!!
        val filePath = intent.getStringExtra(AppUpdateManager.EXTRA_FILE_PATH)!!
        val file = File(filePath)

        // An empty value means no download for this URL has been recorded as finished, so the file
        // is fetched again.
        val md5 = UpdateCache.getCachedMd5(downloadUrl)
        if (!TextUtils.isEmpty(md5) && file.exists()) {
            // Base64.DEFAULT ends the digest with a newline, and it is stripped here the same way
            // as when the digest is cached, so the two strings can match.
            val fileMd5 = getMd5ByFile(file).replace("\n", "")
            if (TextUtils.equals(md5, fileMd5)) {
                sendBroadcast(Intent(AppUpdateManager.ACTION_DOWNLOAD_PROGRESS).apply {
                    putExtra(AppUpdateManager.EXTRA_PROGRESS, 1f)
                })
                ApkInstaller.install(filePath, BaseApp.context)
                stopSelf()
                return
            }
        }

        //开始下载文件
        startDownloadTask(downloadUrl, file)

    }

    private fun startDownloadTask(downloadUrl: String, file: File) {
        // Callbacks are not moved to the UI thread, and progress is throttled to at most one
        // callback per 100 ms. setPassIfAlreadyCompleted(false) makes the task fetch again even if
        // the library considers the file complete, because the MD5 check above already handled a
        // valid file.
        DownloadTask.Builder(downloadUrl, file)
                .setMinIntervalMillisCallbackProcess(100)
                .setPassIfAlreadyCompleted(false)
                .setAutoCallbackToUIThread(false)
                .build().execute(object : DownloadListener4WithSpeed() {
                    // Set in infoReady; progress and the final length check in taskEnd both read
                    // it.
                    private var totalLength: Long = 0
                    private var remainLength: Long = 0

                    override fun taskStart(task: DownloadTask) {

                    }

                    override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
                        totalLength = info.totalLength
                        remainLength = totalLength - info.totalOffset

                    }

                    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {

                    }

                    override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {

                    }

                    override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {

                    }

                    //每100毫秒会调用该方法
                    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
                        // For example, 5,000,000 of 20,000,000 bytes gives 0.25. Before the total
                        // is known it stays 0, and the guard then sends 0f instead of dividing by
                        // zero.
                        val progress = if (totalLength > 0) currentOffset.toFloat() / totalLength else 0f
                        val intent = Intent(AppUpdateManager.ACTION_DOWNLOAD_PROGRESS)
                        intent.putExtra(AppUpdateManager.EXTRA_PROGRESS, progress)
                        sendBroadcast(intent)
                    }

                    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo, blockSpeed: SpeedCalculator) {

                    }

                    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {

                        when (cause) {
                            EndCause.COMPLETED -> {
                                val file = task.file
                                if (file != null && file.exists()) {
                                    val downloadUrl = task.url
                                    val fileMd5 = getMd5ByFile(file).replace("\n", "")
                                    // A file shorter or longer than the announced total counts as
                                    // incomplete: no digest is cached, so the next start downloads
                                    // again instead of installing.
                                    if (totalLength == file.length()) {
                                        // Caching the digest under the URL lets the next request
                                        // take the install-without-download path in
                                        // onHandleIntent.
                                        UpdateCache.cacheMd5(downloadUrl, fileMd5)
                                        sendBroadcast(Intent(AppUpdateManager.ACTION_DOWNLOAD_PROGRESS).apply {
                                            putExtra(AppUpdateManager.EXTRA_PROGRESS, 1f)
                                        })
                                        ApkInstaller.install(file.absolutePath, BaseApp.context)
                                    } else sendBroadcast(Intent(AppUpdateManager.ACTION_DOWNLOAD_PAUSE))
                                }
                            }
                            else -> {
                                // Any cause other than COMPLETED, such as an error or a cancel,
                                // tells the dialog that the download stopped.
                                sendBroadcast(Intent(AppUpdateManager.ACTION_DOWNLOAD_PAUSE))
                            }
                        }
                        // The service stops after every end cause, whether it installed or not.
                        stopSelf()
                    }
                })
    }

    /**
     * 获取文件的Md5值
     */
    fun getMd5ByFile(file: File): String {
        // Stays empty if the file cannot be opened or read; an empty result never equals a
        // non-empty cached digest.
        var value = ""
        val byteArray = ByteArray(8192)
        try {
            val fis = FileInputStream(file)
            try {
                val md5 = MessageDigest.getInstance("MD5")
                var count: Int
                // Reads the file in 8192-byte chunks and feeds each one to the digest until read
                // returns -1 at end of file.
                while (fis.read(byteArray).also { count = it } != -1) md5.update(byteArray, 0, count)
                value = Base64.encodeToString(md5.digest(), Base64.DEFAULT)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } finally {
                fis.close()
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return value
    }
}
