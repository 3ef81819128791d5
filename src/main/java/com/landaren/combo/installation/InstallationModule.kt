/*
 * Bridges string-named calls into installing, deleting and staging APK files through the system
 * package installer. Each call carries JSON whose apk_path names an existing file. installApk
 * checks the current activity and, where needed, the unknown-sources permission, then starts an
 * ACTION_VIEW install intent with a FileProvider or file URI. If permission is missing, the
 * request is parked in pendingInstall and is only resumed or failed when
 * handleInstallActivityResult gets the matching request code, so the host activity has to forward
 * its results there.
 */
package com.landaren.combo.installation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.interf.IInstallationModuleInternal
import com.landaren.combo.trace.H5LogProxy
import java.io.File
import org.json.JSONException
import org.json.JSONObject

object InstallationModule : IInstallationModuleInternal {

    /**
     * Key read from the params JSON and written by moveApk, so staging and installing share one
     * format.
     */
    const val APK_PATH = "apk_path"

    /**
     * Request code for the settings screen; handleInstallActivityResult ignores every other code.
     */
    const val REQUEST_INSTALL_PACKAGES = 1001

    /**
     * Keeps the resolved file with its callback so the install can resume after the settings
     * screen returns.
     */
    private data class PendingInstallInfo(val apkFile: File, val callback: IInvokeCallback)

    /**
     * Holds at most one parked request, shared by all callers of this singleton; a later request
     * that also lacks permission overwrites it.
     */
    private var pendingInstall: PendingInstallInfo? = null

    /**
     * 调用系统安装器安装apk文件
     */
    override fun installApk(path: String, callback: IInvokeCallback) {
        // Invalid JSON, a blank path, a missing file or a directory all give null and end here
        // with code -2.
        val apkFile = getApkFromPath(path)
        if (apkFile == null) {
            callback.callback(InstallationRetCode.INSTALLATION_PATH_INVALID_RET_CODE, "invalid apk path")
            return
        }
        // An activity is needed both to open the settings screen for a result and to launch the
        // installer.
        val currentActivity = ComboApplication.getCurrentActivity()
        if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
            callback.callback(InstallationRetCode.INSTALLATION_PATH_INVALID_RET_CODE, "activity unavailable")
            return
        }
        // Below Android O this is always true, so the permission detour only happens on O and
        // later.
        val hasPermission = hasInstallPermission(currentActivity)
        if (!hasPermission) {
            // Set before requesting, so the catch in requestInstallPermission can find this
            // request and fail it if the settings screen cannot start.
            pendingInstall = PendingInstallInfo(apkFile, callback)
            requestInstallPermission(currentActivity)
            return
        }
        // Success is never reported; the callback is only called from performInstall on a failure.
        performInstall(apkFile, currentActivity, callback)
    }

    /**
     * 删除apk文件
     */
    override fun deleteApk(path: String) {
        // A bad path just returns, since deleteApk has no callback to report through.
        val apkFile = getApkFromPath(path) ?: return
        // Only files that the installation FileProvider can map are deleted, which keeps deletion
        // inside the provider's configured roots.
        if (!isInProviderScope(ComboApplication.getContext(), apkFile)) {
            H5LogProxy.recordEvent(
                hashMapOf(
                    "module" to "installation",
                    "result" to "apk path not in FileProvider scope, path: ${apkFile.absolutePath}"
                )
            )
            return
        }
        try {
            // A false result is logged, not thrown.
            val result = apkFile.delete()
            if (!result) {
                H5LogProxy.recordEvent(
                    hashMapOf(
                        "module" to "installation",
                        "result" to "fail to delete apk"
                    )
                )
            }
        } catch (e: Exception) {
            H5LogProxy.recordEvent(
                hashMapOf(
                    "module" to "installation",
                    "result" to "delete apk in exception, ${e.message}"
                )
            )
        }
    }

    override fun moveApk(): String {
        val context = ComboApplication.getContext()
        // The fixed name means each call overwrites the previous copy.
        val targetFile = File(context.filesDir, "test.apk")

        try {
            // Copies the bundled asset into app-private storage; any IO failure returns an empty
            // string instead of JSON.
            context.assets.open("apk/test.apk").use { input ->
                if (targetFile.exists()) {
                    // Removed first, so the copy starts from a fresh file.
                    targetFile.delete()
                }
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            return ""
        }

        // Gives JSON such as {"apk_path":"<filesDir>/test.apk"}, the same shape that installApk
        // and deleteApk parse.
        return try {
            val json = JSONObject()
            json.put(APK_PATH, targetFile.absolutePath)
            json.toString()
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 获取json中 apk_path 的值
     * 如果apk文件存在,返回File
     */
    private fun getApkFromPath(pathJsonStr: String): File? {
        try {
            // optString gives an empty string when the key is absent, which the blank check then
            // rejects.
            val path = JSONObject(pathJsonStr).optString(APK_PATH)

            if (path.isBlank()) {
                return null
            }

            val file = File(path)
            // isFile rejects directories that happen to exist at the path.
            if (!file.exists() || !file.isFile) {
                return null
            }

            return file
        } catch (e: JSONException) {
            // Only JSON errors are caught; for example, params of "" throw JSONException here and
            // the method returns null.
            H5LogProxy.recordEvent(
                hashMapOf(
                    "module" to "installation",
                    "result" to "get apk path catch exception, ${e.message}"
                )
            )
        }

        return null
    }

    /**
     * Uses getUriForFile only as a test, because it throws IllegalArgumentException for a file
     * outside the provider's roots; the URI is thrown away. The authority has to match the one in
     * performInstall.
     */
    private fun isInProviderScope(context: Context, file: File): Boolean {
        return try {
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.mihoyo.sdk.installation.fileprovider",
                file
            )
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    private fun hasInstallPermission(activity: Activity): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reports whether the user has let this app install packages; before O there is no
            // per-app grant, so true is returned.
            activity.packageManager.canRequestPackageInstalls()
        } else {
            true
        }
    }

    private fun requestInstallPermission(activity: Activity) {
        try {
            // Opens this package's unknown-sources settings page; the outcome arrives through the
            // activity's result and reaches handleInstallActivityResult.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:${activity.packageName}")
            activity.startActivityForResult(intent, REQUEST_INSTALL_PACKAGES)
        } catch (e: Exception) {
            val pending = pendingInstall
            // Cleared before the callback so a stray later activity result cannot resume it.
            pendingInstall = null
            H5LogProxy.recordEvent(
                hashMapOf(
                    "module" to "installation",
                    "result" to "failed to request install permission, ${e.message}"
                )
            )
            pending?.callback?.callback(InstallationRetCode.INSTALLATION_USER_REFUSE_RET_CODE, "failed to request install permission")
        }
    }

    private fun performInstall(apkFile: File, activity: Activity, callback: IInvokeCallback) {
        // Checked again because this runs both directly and after the settings round trip.
        if (activity.isFinishing || activity.isDestroyed) {
            callback.callback(InstallationRetCode.INSTALLATION_PATH_INVALID_RET_CODE, "activity unavailable")
            return
        }

        // From N, passing a file URI to another app throws FileUriExposedException, so a content
        // URI from FileProvider is used.
        val fileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.mihoyo.sdk.installation.fileprovider",
                    apkFile
                )
            } catch (e: IllegalArgumentException) {
                H5LogProxy.recordEvent(
                    hashMapOf(
                        "module" to "installation",
                        "result" to "apk path not in FileProvider scope, path: ${apkFile.absolutePath}"
                    )
                )
                callback.callback(InstallationRetCode.INSTALLATION_PATH_INVALID_RET_CODE, "apk path not in allowed scope")
                return
            }
        } else {
            // Below N the same scope check still applies, so both branches accept the same set of
            // files even though a plain file URI is sent.
            if (!isInProviderScope(activity, apkFile)) {
                H5LogProxy.recordEvent(
                    hashMapOf(
                        "module" to "installation",
                        "result" to "apk path not in FileProvider scope, path: ${apkFile.absolutePath}"
                    )
                )
                callback.callback(InstallationRetCode.INSTALLATION_PATH_INVALID_RET_CODE, "apk path not in allowed scope")
                return
            }
            // The installer reads the file from another process, so the file is made
            // world-readable and its parent directory is made readable and traversable.
            apkFile.setReadable(true, false)
            apkFile.parentFile?.setReadable(true, false)
            apkFile.parentFile?.setExecutable(true, false)
            Uri.fromFile(apkFile)
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // The read grant lets the installer open the content URI; NEW_TASK starts it in its
            // own task.
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive")
            // Resolving first turns a device with no installer into code -2 instead of an
            // ActivityNotFoundException.
            if (intent.resolveActivity(activity.packageManager) == null) {
                H5LogProxy.recordEvent(
                    hashMapOf(
                        "module" to "installation",
                        "result" to "no app can handle install intent"
                    )
                )
                callback.callback(InstallationRetCode.INSTALLATION_PATH_INVALID_RET_CODE, "no app can handle install intent")
                return
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            H5LogProxy.recordEvent(
                hashMapOf(
                    "module" to "installation",
                    "result" to "perform installation catch exception, ${e.message}, path: ${apkFile.absolutePath}"
                )
            )
            callback.callback(InstallationRetCode.INSTALLATION_PATH_INVALID_RET_CODE, "perform installation catch exception: ${e.message}")
        }
    }

    override fun handleInstallActivityResult(requestCode: Int, resultCode: Int) {
        if (requestCode != REQUEST_INSTALL_PACKAGES) {
            return
        }
        // With no parked request (for example, a repeated result), there is nothing to resume.
        val pending = pendingInstall ?: return
        pendingInstall = null
        val currentActivity = ComboApplication.getCurrentActivity()
        if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
            pending.callback.callback(InstallationRetCode.INSTALLATION_PATH_INVALID_RET_CODE, "activity unavailable")
            return
        }
        // Permission is checked again instead of trusting resultCode, which is unused, so granting
        // the toggle and pressing back still counts.
        if (hasInstallPermission(currentActivity)) {
            performInstall(pending.apkFile, currentActivity, pending.callback)
        } else {
            // Code -1 is used only when permission is refused or cannot be requested.
            pending.callback.callback(InstallationRetCode.INSTALLATION_USER_REFUSE_RET_CODE, "user refuse install permission")
        }
    }

    private object InstallationRetCode {
        const val INSTALLATION_PATH_INVALID_RET_CODE = -2  // 文件路径不存在

        const val INSTALLATION_USER_REFUSE_RET_CODE = -1  // 用户未授予安装权限
    }

    object Dispatcher : IComboDispatcher {

        /**
         * Missing params become "", which fails JSON parsing, so install_apk reports -2 and
         * delete_apk does nothing.
         */
        override fun invoke(functionName: String, params: String?, index: Int) {
            when (functionName) {
                "install_apk" -> installApk(params ?: "", DefaultInvokeCallback(index, functionName, "installation"))
                "delete_apk" -> deleteApk(params ?: "")
                else -> if (index >= 0) {
                    // Unknown names get -10, but only when a callback index is given (index >= 0).
                    DefaultInvokeCallback(index, "", "").callback(
                        -10,
                        "no such method: $functionName found in combo."
                    )
                }
            }
        }

        /**
         * Synchronous path: the result is returned as a string, and unknown names get a JSON error
         * whose ret is the string "-10".
         */
        override fun invokeReturn(functionName: String, params: String?): String {
            return when (functionName) {
                "move_apk" -> {
                    moveApk()
                }
                else -> ("{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this::class.java.name}\"}")
            }
        }
    }

    /**
     * The hooks from here on do nothing, so installApk and the other calls need no setup first.
     */
    override fun init(context: Application) {
        // NOT NEED
    }

    override fun setEnvironment(env: Int) {
        // NOT NEED
    }

    override fun setLanguage(lang: String) {
        // NOT NEED
    }

    override fun onGameInitStart() {
        // NOT NEED
    }

    override fun onGameInitSuccess() {
        // NOT NEED
    }

    override fun onGameEnter(userId: String, region: String) {
        // NOT NEED
    }

    override fun onGameExit() {
        // NOT NEED
    }

    override fun onGameReconnection() {
        // NOT NEED
    }
}
