/*
 * An ImageView that shows a watermark bitmap and keeps it lined up with the display rotation by
 * rotating the bitmap itself with a Matrix. setImageBitmapAndWindowOrientation stores the bitmap,
 * its rotation index and its size. On a configuration change, or on a layout where the view's size
 * is the bitmap's size swapped, tryAdjustBitmap rotates it by the difference in quarter turns.
 * With a window attached, configuration changes also compare the window size with the stored size,
 * and they call the WindowSizeChangeCallback only when the two are neither equal nor swapped.
 * Failures while rotating are reported through RuneMarkH5LogTrack.
 */
package com.landaren.sdk.runemark.internal.view

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import com.landaren.sdk.runemark.WindowSizeChangeCallback
import com.landaren.sdk.runemark.internal.RuneMarkConfig
import com.landaren.sdk.runemark.internal.h5log.RuneMarkH5LogTrack

/**
 * 帮忙实现特殊屏幕适配的view
 * 1. 目前来说只有 屏幕发生变化且变化的是由横屏切换成竖屏/由竖屏切换成横屏 需要对图片进行旋转处理
 * 因为view不能设置图片旋转角度，所以需要使用矩阵旋转图片达到旋转效果
 * 2. setImageBitmapAndWindowOrientation记录传入的方向，之后调整时和系统的方向比较做处理
 *
 * ps: 有不是异形屏的横屏使用这个view，会触发旋转，需要处理（方法二把参数的信息放到屏幕大小处理中来）
 */
class RuneMarkImageView(context: Context) : ImageView(context) {

    /**
     * These tags only label log lines and error reports with the caller of tryAdjustBitmap.
     */
    companion object {
        //标签记录是哪个地方触发调用的调整Bitmap
        const val ADJUST_FROM_CONFIG_CHANGE = "onConfigurationChanged"
        const val ADJUST_FROM_ON_LAYOUT = "onLayout"
    }

    //当前设置的图片
    private var curBitmap: Bitmap? = null

    //当前显示的图片的原始方向，刚设置进来的图片是原始方向
    private var curOrientation: Int = 0

    //每次调用时序列化，测试用的，外面不可用
    private var seq: Int = 0

    /**
     * Last known size: first the bitmap size, then the window size after each resize check; -1
     * means no bitmap is set.
     */
    private var curWidth = -1
    private var curHeight = -1

    private var tag: String = "RuneMarkSDK|WaterMarkImageView|${this.hashCode()}"

    private var window: Window? = null
    private var screenSizeChange: WindowSizeChangeCallback? = null
    /**
     * Rotation is adjusted before the size check, so the callback receives the view with its
     * bitmap already rotated.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        //只是做了一个旋转角度变化，跟物理窗口大小变化无关，调整下矩阵
        tryAdjustBitmap(ADJUST_FROM_CONFIG_CHANGE)
        Log.d(tag, "onConfigurationChanged, newConfig=${newConfig}")
        //物理窗口大小变化
        curBitmap?.let {
            Log.d(tag, "onConfigurationChanged, handleScreenResize")
            handleScreenResize()
        }
    }

    private fun handleScreenResize() {
        // With no attached window, nothing is compared and curWidth/curHeight keep their values.
        window?.let {
            val windowSize = RuneMarkConfig.getScreenSize(it)
            val windowSizeW: Int = windowSize.width
            val windowSizeH: Int = windowSize.height
            //记录当前宽高
            Log.d(
                "RuneMarkSDK handle",
                "from=${this.hashCode()} window=${it.hashCode()} oriWidth=$curWidth oriHeight=$curHeight windowSizeW=${windowSize.width} windowSizeH=${windowSize.height} "
            )
            // Example with a stored size of 1080x2400: a window of 1080x2400 or 2400x1080 only
            // logs, while a 1800x2400 window calls the callback with the old 1080 and 2400.
            if (windowSize.width == curWidth && windowSize.height == curHeight) {
                //窗口还是原来的窗口，这个时候当前图片尺寸和当前窗口还是一致的但是因为对应屏幕是浮窗，需要修改对应窗口宽高，物理窗口大小是没有变化的，
                Log.d("RuneMarkSDK onChange", "window size not changed")
            } else if (windowSize.height == curWidth && windowSize.width == curHeight) {
                //窗口已经切换到另外的窗口了length,width,获取到的都是反方向的，需要更新下窗口的宽高，物理窗口大小是有变化的
                Log.d("RuneMarkSDK onChange", "window size not changed, but orientation changed")
            } else {
                screenSizeChange?.onChange(this, it, curWidth, curHeight)
            }
            // Updated in all three branches, so the next change is compared with this window size,
            // not with the bitmap size.
            curWidth = windowSizeW
            curHeight = windowSizeH
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        //该view的宽高
        val viewWidth = right - left
        val viewHeight = bottom - top
        //当前要设置的bitmap的宽高
        val bitmapWidth = curBitmap?.width ?: 0
        val bitmapHeight = curBitmap?.height ?: 0
        //bitmap存在，且view和bitmap的尺寸相反，需要重新调整bitmap，这里也可以在ADJUST_FROM_CONFIG_CHANGE来判
        if (bitmapWidth > 0
            && bitmapHeight > 0
            && viewWidth != bitmapWidth
            && viewHeight != bitmapHeight
        ) {
            // Both sizes must differ to get here: a 1080x2400 bitmap in a 2400x1080 view takes the
            // swap branch, a 1800x2200 view only logs, and a 1800x2400 view skips both.
            if (viewWidth == bitmapHeight
                && viewHeight == bitmapWidth
            ) {
                // The rotation amount comes from the display, not from the view size, so if
                // curOrientation already matches, nothing changes.
                tryAdjustBitmap(ADJUST_FROM_ON_LAYOUT)
            } else {
                Log.d(tag, "maybe fold phone")
                //设置的异形屏旋转，方法二的懒加载最后加载bitmap，自带adjust // 折叠屏屏幕旋转
            }
        }
    }

    /**
     * 尝试微调bitmap
     * 1. null
     * 2. 如果newOrientation == oldOrientation 不用做处理
     * 3. newOrientation != oldOrientation，需要处理 求差值 仿照遍历旋转出来的角度，给矩阵设置差值的角度
     * 4. 设置新的newOrientation
     * 旋转顺序是从北到南到西到东到北：0,1,2,3,0,1,2,3,0
     * 有可能旋转一圈从0到1再回到0，这种就不算了吧，
     */
    private fun tryAdjustBitmap(from: String) {
        runCatching {
            curBitmap?.let {
                val newOrientation = getScreenRotation()
                // Rotation indices are 0 to 3 for 0 to 270 degrees. A stored 0 with a display at 1
                // gives 1 and rotates 90°; a stored 3 with a display at 0 gives -3 and rotates
                // -270°, which is the same as +90°.
                val rotationDiff = newOrientation - curOrientation
                Log.d(
                    tag,
                    "tryAdjustBitmap|$from|seq=$seq, newOrientation=$newOrientation, oldOrientation=$curOrientation, rotationDiff=$rotationDiff"
                )
                if (rotationDiff != 0) {
                    Matrix().apply {
                        setRotate(rotationDiff * 90F)
                        // The new bitmap is built from the current one, so rotations add up, and
                        // odd quarter turns swap its width and height.
                        curBitmap = Bitmap.createBitmap(
                            it, 0, 0, it.width, it.height,
                            this, false
                        )
                        // The stored orientation now follows the display, so a repeated call with
                        // no further rotation does nothing.
                        curOrientation = newOrientation
                        setImageDrawable(BitmapDrawable(context.resources, curBitmap))
                        seq++
                    }
                }
            }
        }.onFailure {
            // runCatching catches any Throwable; the previous bitmap stays shown, and the message
            // is reported with the stored orientation.
            val errorMsg = "tryAdjustBitmap $from error: ${it.message ?: "other error"}"
            RuneMarkH5LogTrack.h5logReportError(errorMsg, curOrientation)
        }
    }

    /**
     * 设置bitmap
     * 1. null
     * 2. 更新当前bitmap
     * 3. 初始化sequence
     */
    fun setImageBitmapAndWindowOrientation(bitmap: Bitmap?, orientation: Int) {
        Log.d(
            tag,
            "setImageBitmapAndWindowOrientation, width=${bitmap?.width} height=${bitmap?.height} orientation=${orientation}"
        )
        // Later rotations are measured from the orientation passed here, and the sequence counter
        // starts over with each new bitmap.
        seq = 0
        curOrientation = orientation
        curBitmap = bitmap
        curWidth = bitmap?.width ?: -1
        curHeight = bitmap?.height ?: -1
        bitmap?.run {
            setImageDrawable(BitmapDrawable(context.resources, this))
            // The scale type is set only when a bitmap is given; passing null clears the image,
            // sets the stored size to -1 and keeps the previous scale type.
            scaleType = ScaleType.CENTER_CROP
        } ?: setImageBitmap(null)
    }

    /**
     * The callback receives this view, the attached window and the previous width and height.
     */
    fun setScreenSizeChangeHandle(callback: WindowSizeChangeCallback) {
        this.screenSizeChange = callback
    }

    /**
     * The resize check in handleScreenResize works only while a window is attached; detachWindow
     * turns it off.
     */
    fun attachWindow(window: Window) {
        this.window = window
    }

    fun detachWindow() {
        this.window = null
    }

    //拿到旋转角度，需要windowManager拿
    @Suppress("DEPRECATION")
    private fun getScreenRotation(): Int {
        Log.d(tag, "getScreenRotation|seq=$seq, rotation=${display.rotation}")
        // Reads the rotation index of the default display from WindowManager; the value logged
        // above comes from this view's display.
        return (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay.rotation
    }
}
