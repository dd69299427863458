package com.common.game

import android.widget.*
import com.common.game.ui.LauncherActivity
import com.common.game.ui.dialog.AppUpdateDialog
import com.common.game.update.*
import com.common.game.utils.UpdateCache
import com.fruit.aqiangddx.R
import com.liulishuo.okdownload.OkDownloadProvider
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.net.Socket

/** Android's part. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    val apk get() = File(app.filesDir, "update.apk")

    fun gameGoesOn() = ShadowLog.getLogsForTag("Game").isNotEmpty()

    fun launch(): AppUpdateDialog? {
        Robolectric.setupContentProvider(OkDownloadProvider::class.java)
        ShadowStatFs.registerStats(app.filesDir, 100_000, 100_000, 100_000)
        val before = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        repeat(400) {
            ShadowLooper.idleMainLooper()
            val dialog = ShadowDialog.getLatestDialog()
            if (dialog !== before && dialog is AppUpdateDialog) return dialog
            if (gameGoesOn()) return null
            Thread.sleep(50)
        }
        error("the update check did not end")
    }

    fun install() = shadowOf(app).nextStartedActivity?.let { "${it.action} ${it.data} ${it.type} ${it.flags}" }

    fun press(dialog: AppUpdateDialog, button: Int) {
        dialog.view(button).performClick()
        val intent = shadowOf(app).nextStartedService ?: return
        Robolectric.buildIntentService(AppUpdateService::class.java, intent).create().handleIntent()
        ShadowLooper.idleMainLooper()
    }
}

fun AppUpdateDialog.view(id: Int): TextView = findViewById(id)!!

fun AppUpdateDialog.progress() = findViewById<ProgressBar>(R.id.pb_progress)!!.progress

/** The start (README), not a test: what the user sees. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        AppUpdateManager.setAppUpdateListener(object : AppUpdateManager.IAppUpdateListener {
            override fun onProgressUpdate(progress: Float) = println("Listener progress $progress")
        })
        repeat(Integer.getInteger("launches", 1)) {
            val dialog = Host.launch() ?: return println("No dialog: the game goes on")
            println("Dialog: ${dialog.view(R.id.tv_title).text} | ${dialog.view(R.id.tv_content).text}")
            Host.press(dialog, if (System.getProperty("press") == "cancel") R.id.btn_cancel else R.id.btn_update)
            val update = dialog.view(R.id.btn_update)
            println("Dialog showing ${dialog.isShowing}, progress ${dialog.progress()}%, '${update.text}' enabled ${update.isEnabled}; " +
                    "the game goes on ${Host.gameGoesOn()}\nFile ${Host.apk.length()} bytes; MD5s " +
                    "${Host.app.getSharedPreferences("update_cache", 0).all}\nInstall: ${Host.install()}")
        }
    }
}

// The receiver, FileProvider and OkDownload outlive a test: broadcasts and installs work in the first only.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AppUpdateTest {
    companion object {
        val served = File("target/served.apk")
        lateinit var server: Process

        @BeforeClass @JvmStatic fun startServer() {
            served.writeBytes(ByteArray(300_000) { (it * 7).toByte() })
            server = ProcessBuilder("java", "stubs/GameServer.java", served.path, "2", "2.0", "Faster").inheritIO().start()
            while (runCatching { Socket("127.0.0.1", 18080).close() }.isFailure) Thread.sleep(100)
        }

        @AfterClass @JvmStatic fun stopServer() = server.destroy()
    }

    private fun pressUpdate() = Host.launch()!!.also { Host.press(it, R.id.btn_update) }

    @Test fun `1 update downloads and installs, reuses a matching APK, pauses when the download fails`() {
        val got = mutableListOf<Float>()
        AppUpdateManager.setAppUpdateListener(object : AppUpdateManager.IAppUpdateListener {
            override fun onProgressUpdate(progress: Float) { got += progress }
        })
        val dialog = pressUpdate()
        assertEquals("New version 2.0 Faster 1.0 100", "${dialog.view(R.id.tv_title).text} ${dialog.view(R.id.tv_content).text} ${got.last()} ${dialog.progress()}")
        assertArrayEquals(served.readBytes(), Host.apk.readBytes())
        assertEquals(AppUpdateService().getMd5ByFile(Host.apk).trim(), UpdateCache.getCachedMd5("http://127.0.0.1:18080/game.apk"))
        val apk = "android.intent.action.VIEW content://com.fruit.aqiangddx.fileprovider/update/update.apk application/vnd.android.package-archive 268435457"
        assertEquals(apk, Host.install())
        served.delete() // a download fails from here on
        pressUpdate()
        assertEquals(apk, Host.install())
        Host.apk.appendText("changed")
        val update = pressUpdate().view(R.id.btn_update)
        assertEquals("null Download stopped. Try again true", "${Host.install()} ${update.text} ${update.isEnabled}")
    }

    @Test fun `2 no newer version, no dialog, the game goes on`() {
        shadowOf(Host.app.packageManager).getInternalMutablePackageInfo(Host.app.packageName).versionCode = 2
        assertNull(Host.launch())
    }

    @Test fun `3 cancel dismisses the dialog and the game goes on`() {
        val dialog = Host.launch()!!
        Host.press(dialog, R.id.btn_cancel)
        assertEquals("false true", "${dialog.isShowing} ${Host.gameGoesOn()}")
    }

    @Test fun `4 getMd5ByFile is the Base64 MD5`() {
        val file = File(Host.app.filesDir, "abc").apply { writeText("abc") }
        assertEquals("kAFQmDzST7DWlj99KOF/cg==\n", AppUpdateService().getMd5ByFile(file))
    }
}
