/*
 * Exposes a video player to the script layer as top-level functions, almost all of which forward
 * to the shared YJVideoComponent singleton after converting JSON text to JSONObject and Number to
 * Int, Long or Float. The cache functions go to OxModule, which is obtained from the application
 * context. The singleton's videoView is state shared with OxoPlayerComponent: that component sets
 * it when it loads, and attachPlayerView creates and stores one if none exists. attachPlayerView
 * and detachPlayerView add the view to, or remove it from, the activity's content FrameLayout on
 * the UI thread. Each ByJs function delegates to its plain counterpart with the same arguments.
 */
package uts.sdk.modules.oxoPlayer

import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.FrameLayout

import com.gardavex.oxeplayer.FixPlayView
import com.ox.player.exo.OxModule
import com.ox.player.exo.OxVideoView
import com.ox.player.exo.YJVideoComponent

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

import java.io.OutputStream

import org.json.JSONObject

/**
 * JSONObject(param) throws on malformed JSON, and the non-null assertion throws if no application
 * context is available yet, so callers must pass valid JSON only after the app has started.
 */
fun addCacheDatas(param: String) {
    OxModule.getInstance(UTSAndroid.getAppContext()!!).addCacheDatas(JSONObject(param));
}

fun clearCache() {
    OxModule.getInstance(UTSAndroid.getAppContext()!!).clearCache();
}

/**
 * Each result object the component reports reaches the callback as its JSON text, so the script
 * side must parse it again.
 */
fun onCallback(callback: (rs: String) -> Unit) {
    YJVideoComponent.shared().addOnSuccessListener (
        fun(it: JSONObject) {
            callback(it.toString());
        }
    );
}

fun setVideoData(param: String) {
    YJVideoComponent.shared().setVideoData(JSONObject(param));
}

fun start() {
    YJVideoComponent.shared().start();
}

fun pause() {
    YJVideoComponent.shared().pause();
}

fun resume() {
    YJVideoComponent.shared().resume();
}

fun next() {
    YJVideoComponent.shared().next();
}

fun prev() {
    YJVideoComponent.shared().prev();
}

fun replay() {
    YJVideoComponent.shared().replay();
}

/**
 * toInt truncates toward zero, so an index of 2.7 plays item 2.
 */
fun playIndex(index: Number) {
    YJVideoComponent.shared().playIndex(index.toInt());
}

fun openDanmaku() {
    YJVideoComponent.shared().openDanmaku();
}

fun closeDanmaku() {
    YJVideoComponent.shared().closeDanmaku();
}

fun clearDanmaku() {
    YJVideoComponent.shared().clearDanmaku();
}

fun addDanmaku(param: String) {
    YJVideoComponent.shared().addDanmaku(JSONObject(param));
}

fun addDanmakus(param: String) {
    YJVideoComponent.shared().addDanmakus(JSONObject(param));
}

/**
 * The position is passed on as a Long, which drops any fractional part of the number.
 */
fun dmSeekTo(position: Number) {
    YJVideoComponent.shared().dmSeekTo(position.toLong());
}

fun enterFullScreen() {
    YJVideoComponent.shared().enterFullScreen();
}

fun exitFullScreen() {
    YJVideoComponent.shared().exitFullScreen();
}

/**
 * Cleaning the player stops playback on the shared component.
 */
fun clean() {
    YJVideoComponent.shared().stop();
}

fun addComponent(param: String) {
    YJVideoComponent.shared().addComponent(JSONObject(param));
}

fun updateComponent(param: String) {
    YJVideoComponent.shared().addComponent(JSONObject(param));
}
fun updateDataAtIndex(param: String) {
    YJVideoComponent.shared().updateDataAtIndex(JSONObject(param));
}

fun addDataBefore(param: String) {
    YJVideoComponent.shared().addDataBefore(JSONObject(param));
}

fun seekTo(position: Number) {
    YJVideoComponent.shared().seekTo(position.toLong());
}

fun setMuted(isMute: Boolean) {
    YJVideoComponent.shared().setMuted(isMute);
}

/**
 * Volume and speed are narrowed to Float before they are handed to the component.
 */
fun setVolume(volume: Number) {
    YJVideoComponent.shared().setVolume(volume.toFloat());
}

fun setScreenScaleType(scaleType: Number) {
    YJVideoComponent.shared().setScreenScaleType(scaleType.toInt());
}


/**
 * 截屏方法
 */
fun screenShot(): String {
    // Returns the content URI of the saved JPEG, or an empty string when there is no bitmap, the
    // MediaStore insert returns null, no output stream opens, or anything throws.
    try {
        val bitmap = YJVideoComponent.shared().screenShot()
        if (bitmap == null) return ""

        val context = UTSAndroid.getAppContext()!!
        // A millisecond timestamp keeps file names apart, unless two captures fall in the same
        // millisecond.
        val filename = "king_${System.currentTimeMillis()}.jpg"

        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

            // The RELATIVE_PATH column exists only from API 29, so older devices store the image
            // without this subfolder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "DCIM/king"
                )
            }
        }

        val resolver = context.contentResolver
        val contentUri = resolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values
        ) ?: return ""

        // The stream writes into the row that insert just created, so the URI returned below
        // points at the written image.
        val outStream: OutputStream? = resolver.openOutputStream(contentUri)
        if (outStream == null) return ""

        // use closes the stream even if compress throws; 90 is the JPEG quality on the 0 to 100
        // scale.
        outStream.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
            it.flush()
        }

        return contentUri.toString()

    } catch (e: Throwable) {
        return ""
    }
}


fun getCurrentItem(): String {
    // The current item is returned as its toString text, not as a structured object.
    return YJVideoComponent.shared().currentItem.toString();
}

fun setSpeed(speed: Number) {
    YJVideoComponent.shared().setSpeed(speed.toFloat())
}
fun getSpeed(): Number {
    return YJVideoComponent.shared().speed;
}

fun showLabel(label: Number) {
    YJVideoComponent.shared().showLabel(label.toInt());
}

fun hideLabel(label: Number) {
    YJVideoComponent.shared().hideLabel(label.toInt());
}

fun showFloatView() {
    YJVideoComponent.shared().showFloatView();
}

fun hideFloatView() {
    YJVideoComponent.shared().hideFloatView();
}

fun isFull() : Boolean {
    return YJVideoComponent.shared().isFull;
}

fun stopFresh() {
    YJVideoComponent.shared().stopFresh();
}

fun duration() : Number {
    return YJVideoComponent.shared().duration();
}

fun position() : Number {
    return YJVideoComponent.shared().position();
}

fun addDataAfter(param: String) {
    YJVideoComponent.shared().addDataAfter(JSONObject(param));
}

fun insertDataBefore(param: String) {
    YJVideoComponent.shared().insertDataBefore(JSONObject(param));
}

fun addStyle(param: String) {
    YJVideoComponent.shared().addStyle(JSONObject(param));
}


fun upStyles(param: String) {
    YJVideoComponent.shared().updateStyles(JSONObject(param));
}

fun showVipView() {
    YJVideoComponent.shared().showVipView();
}

fun hideVipView() {
    YJVideoComponent.shared().hideVipView();
}

/**
 * 获取本地资源文件的绝对路径（如 _www/xxx）
 */
fun getResourcePath(param: String): String {
    return UTSAndroid.getResourcePath(param)
}

/**
 * 把视频播放容器插入到当前 Activity 中（不走 nvue）
 */
fun attachPlayerView(x: Number, y: Number, w: Number, h: Number) {
    // With no current activity this does nothing, and no view is created or attached.
    val activity = UTSAndroid.getUniActivity()
    if (activity != null) {
        // A local Runnable holds copies of the geometry so the values survive until the UI thread
        // runs it.
        class MainThreadRunnable(
            private val w: Number,
            private val h: Number,
            private val x: Number,
            private val y: Number
        ) : Runnable {

            override fun run() {

                // The activity is fetched again on the UI thread because it may have gone away
                // after scheduling.
                val activity = UTSAndroid.getUniActivity() ?: return

                val component = YJVideoComponent.shared()

                // 若插件尚未加载控件则主动 new
                val videoView: OxVideoView = component.videoView ?: run {
                    // Storing the new view on the shared component lets later playback calls and
                    // detachPlayerView act on the same view.
                    FixPlayView(activity).also { component.videoView = it }
                }

                // 若已被添加过则先移除
                (videoView.parent as ViewGroup?)?.removeView(videoView)

                // Values are pixels truncated to Int; x=20, y=100, w=360, h=200 gives a 360 by 200
                // view placed 20 px from the left and 100 px from the top.
                val params = FrameLayout.LayoutParams(w.toInt(), h.toInt())

                params.leftMargin = x.toInt()

                params.topMargin = y.toInt()

                // The content FrameLayout draws children added later on top, so the player covers
                // the page at the given offset.
                val content = activity.findViewById<FrameLayout>(android.R.id.content)

                // 将 View 添加到当前 Activity的 根布局（android.R.id.content）之上
                content.addView(videoView, params)
            }
        }

        // View hierarchy changes must run on the UI thread, so the work is posted even when the
        // caller is already on it.
        activity.runOnUiThread(MainThreadRunnable(w, h, x, y))

    }
}

/**
 * 把视频播放容器从 Activity 移除（不走 nvue）
 */
fun detachPlayerView() {

    val activity = UTSAndroid.getUniActivity()

    if (activity != null) {

        class MainThreadRunnable : Runnable {

            override fun run() {

                // With no view this does nothing; a removed view stays on the shared component, so
                // attachPlayerView can reuse it.
                YJVideoComponent.shared().videoView?.let { view ->
                    (view.parent as ViewGroup?)?.removeView(view)  // 从父布局中移除视频视图
                }
            }
        }

        activity.runOnUiThread(MainThreadRunnable())

    }
}

// js api

/**
添加缓存数据
 */
fun addCacheDatasByJs(param: String) {
    addCacheDatas(param);
}

/**
清除缓存
 */
fun clearCacheByJs() {
    clearCache();
}


    /**
     * The Kotlin wrapper is cached in callback.fnJS, so registering the same UTSCallback again
     * reuses that wrapper instead of building a new one.
     */
    fun onCallbackByJs(callback: UTSCallback) {
        onCallback((callback.fnJS ?: run {
            callback.fnJS = fun(it: String) {
                callback.invoke(it);
            }
            callback.fnJS
        }) as (rs: String) -> Unit
        );
    }

/**
设置视频数据
 */
fun setVideoDataByJs(param: String) {
    setVideoData(param)
}

fun startByJs() {
    start();
}

fun pauseByJs() {
    pause();
}

fun resumeByJs() {
    resume();
}

fun nextByJs() {
    next();
}

fun prevByJs() {
    prev();
}

fun replayByJs() {
    replay();
}

fun playIndexByJs(index: Number) {
    playIndex(index);
}

fun openDanmakuByJs() {
    openDanmaku();
}

fun closeDanmakuByJs() {
    closeDanmaku();
}

fun clearDanmakuByJs() {
    clearDanmaku();
}

fun addDanmakuByJs(param: String) {
    addDanmaku(param);
}

fun addDanmakusByJs(param: String) {
    addDanmakus(param);
}

fun dmSeekToByJs(position: Number) {
    dmSeekTo(position);
}

fun enterFullScreenByJs() {
    enterFullScreen();
}

fun exitFullScreenByJs() {
    exitFullScreen();
}

fun cleanByJs() {
    clean();
}

fun addComponentByJs(param: String) {
    addComponent(param);
}

fun updateComponentByJs(param: String) {
    updateComponent(param);
}

fun updateDataAtIndexByJs(param: String) {
    updateDataAtIndex(param);
}

fun addDataBeforeByJs(param: String) {
    addDataBefore(param);
}

fun seekToByJs(position: Number) {
    seekTo(position);
}

fun setMutedByJs(isMute: Boolean) {
    setMuted(isMute);
}

fun setVolumeByJs(volume: Number) {
    setVolume(volume);
}

fun setScreenScaleTypeByJs(scaleType: Number) {
    setScreenScaleType(scaleType);
}

fun screenShotByJs(): String {
    return screenShot();
}

fun getCurrentItemByJs(): String {
    return getCurrentItem();
}

fun setSpeedByJs(speed: Number){
    setSpeed(speed)
}

fun getSpeedByJs(): Number {
    return getSpeed();
}

fun showLabelByJs(label: Number) {
    showLabel(label);
}

fun hideLabelByJs(label: Number) {
    hideLabel(label);
}

fun showFloatViewByJs() {
    showFloatView();
}

fun hideFloatViewByJs() {
    hideFloatView();
}

fun isFullByJs() : Boolean {
    return isFull();
}

fun stopFreshByJs() {
    stopFresh();
}

fun durationByJs() : Number {
    return duration();
}

fun positionByJs() : Number {
    return position();
}

fun addDataAfterByJs(param: String) {
    addDataAfter(param);
}

fun insertDataBeforeByJs(param: String) {
    insertDataBefore(param);
}

fun addStyleByJs(param: String) {
    addStyle(param);
}

fun upStylesByJs(param: String) {
    upStyles(param);
}

fun showVipViewByJs() {
    showVipView();
}

fun hideVipViewByJs() {
    hideVipView();
}

fun getResourcePathByJs(param: String): String {
    return getResourcePath(param);
}

fun attachPlayerViewByJs(x: Number, y: Number, w: Number, h: Number) {
    attachPlayerView(x, y, w, h);
}

fun detachPlayerViewByJs() {
    detachPlayerView();
}
