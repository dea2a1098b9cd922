/*
 * Builds and drives a bottom-sheet cast panel as a single Dialog owned by one activity. show()
 * loads the options and device JSON, makes or reuses the dialog, and calls render(), which
 * rebuilds the whole view tree from that state. refresh() and the minimal* calls reload and
 * rerender only while the dialog is open, while progress(), volume() and playbackState() patch the
 * saved views in place. Every user action leaves as a JSON string through onAction. Hardware
 * volume-key presses are summed in volumeSteps and sent to CastScreenNative one request at a time
 * by drainVolume().
 */
package uts.sdk.modules.lizhaoCastScreen

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.Window
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * The built-in cast panel: a dialog over the current activity, built in code from the panel
 * options JSON (panelOptionsToJson) and the device list. Every control sends its action JSON
 * through onAction; each control carries its action name (or "device:<id>", "episode:<i>",
 * "quality:<i>", "rate:<r>", "quick:<id>") as its view tag.
 */
internal object CastPanelView {
    /**
     * The seek bar counts in thousandths of the duration, so progress 500 means halfway.
     */
    private const val SEEK_MAX = 1000
    /**
     * One volume-key press moves the renderer volume by one percent of its 0..1 range.
     */
    private const val VOLUME_STEP = 0.01
    /**
     * Main-looper handler, used to report onShown one message after show().
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The single open panel; null means none, and the update methods then return without doing
     * anything.
     */
    private var dialog: Dialog? = null
    /**
     * Replaced on every show(); until then it is a no-op, so actions sent earlier go nowhere.
     */
    private var onAction: (String) -> Unit = {}
    /**
     * Last loaded panel options and device list; render() builds only from these.
     */
    private var options = JSONObject()
    private var devices = JSONArray()
    // Minimal style: the device being connected and the episode being switched to, with a message.
    private var devicePhase = ""
    private var deviceTarget = ""
    private var deviceMessage = ""
    private var episodePhase = ""
    private var episodeTarget = -1
    private var episodeMessage = ""
    /**
     * Views saved by renderPlayer so later updates can change their text without rebuilding the
     * panel.
     */
    private var timeLabel: TextView? = null
    private var durationLabel: TextView? = null
    private var seekBar: SeekBar? = null
    private var volumeLabel: TextView? = null
    private var stateLabel: TextView? = null
    private var playButton: TextView? = null
    private var stopButton: TextView? = null
    // Hardware volume keys: last known renderer volume, and key steps waiting for the renderer.
    private var volume = 0.0
    /**
     * False until a load or a renderer reply gives a real volume; drainVolume() then reads the
     * volume before stepping it.
     */
    private var volumeKnown = false
    /**
     * True while a synchronizeVolume or setVolume request is outstanding; each of their callbacks
     * clears it.
     */
    private var volumeBusy = false
    /**
     * Net presses not yet sent, e.g. up, up, down gives 1; hide() and volumeFailed() reset it to
     * zero.
     */
    private var volumeSteps = 0
    /**
     * Colours set by palette() on each render from the theme and appearance options.
     */
    private var bg = 0
    private var fg = 0
    private var muted = 0
    private var buttonBg = 0
    private var accent = 0
    private var track = 0
    private var selectedBg = 0

    /**
     * Returns true once the dialog is shown; an exception while loading or rendering hides the
     * panel and reports error 9030010 instead.
     */
    fun show(activity: Activity, optionsJson: String, devicesJson: String, onAction: (String) -> Unit, onShown: (String) -> Unit, onError: (Number, String) -> Unit): Boolean {
        // A finishing activity can't host the dialog, so the error is reported and the current
        // panel is left alone.
        if (activity.isFinishing) {
            onError(9030010, "当前页面已关闭，无法展示投屏面板")
            return false
        }
        try {
            this.onAction = onAction
            load(optionsJson, devicesJson)
            // A new show clears any connect or episode status left by earlier minimal-panel
            // updates.
            devicePhase = ""
            episodePhase = ""
            // The dialog is reused for the same activity; for a different owner the old dialog is
            // hidden and a new one is made.
            if (dialog?.ownerActivity !== activity) {
                hide()
                dialog = Dialog(activity).apply {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    setOwnerActivity(activity)
                    // Key events go to volumeKey, which consumes volume keys only while a device
                    // is connected.
                    setOnKeyListener { _, code, event -> volumeKey(code, event) }
                    // Only a dismissal by the user (close, back, outside) is reported as "hide".
                    setOnDismissListener {
                        // hide() nulls dialog before it calls dismiss(), so this check fails for
                        // closes made in code and for a dialog that was already replaced.
                        if (dialog === this) {
                            dialog = null
                            this@CastPanelView.onAction("{\"action\":\"hide\"}")
                        }
                    }
                }
            }
            render()
            val shown = dialog!!.apply { show() }
            // Reported only if this panel is still the one open by then.
            main.post { if (dialog === shown) onShown("{\"shown\":true}") }
            return true
        } catch (e: Exception) {
            // Drops a half-built dialog so the next show() starts afresh.
            hide()
            onError(9030010, "投屏面板展示失败：" + (e.message ?: e.toString()))
            return false
        }
    }

    fun hide() {
        // When a panel is open, it drops the reference and any queued volume steps before
        // dismissing, which keeps the dismiss listener from sending hide.
        val current = dialog ?: return
        dialog = null
        volumeSteps = 0
        current.dismiss()
    }

    /**
     * Does nothing while the panel is closed, so options given then are not kept for a later
     * show().
     */
    fun refresh(optionsJson: String, devicesJson: String) {
        if (dialog == null) return
        load(optionsJson, devicesJson)
        render()
    }

    /**
     * Writes the times into options, so a later render() keeps them, then updates only the seek
     * row.
     */
    fun progress(currentTime: Double, duration: Double) {
        if (dialog == null) return
        options.put("currentTime", currentTime).put("duration", duration)
        showProgress()
    }

    /**
     * Shows the text and takes the key-stepping base from it, e.g. "35%" gives 0.35 and marks it
     * known, while "--%" marks the volume unknown, so the next key press reads it first.
     */
    fun volume(volumeText: String) {
        if (dialog == null) return
        volumeLabel?.text = volumeText
        val percent = volumeText.removeSuffix("%").toIntOrNull()
        volumeKnown = percent != null
        volume = (percent ?: 0) / 100.0
    }

    /**
     * Patches the state line and transport labels without rerendering; the stop button reads 重新投屏
     * only when the state text is exactly 已停止.
     */
    fun playbackState(stateText: String, buttonText: String) {
        if (dialog == null) return
        stateLabel?.text = deviceName() + " · " + stateText
        playButton?.text = buttonText
        stopButton?.text = if (stateText == "已停止") "重新投屏" else "停止"
    }

    /**
     * The minimal* updates rerender only an open minimal-style panel and return false otherwise,
     * so callers can tell the update wasn't shown.
     */
    fun minimalDiscovery(optionsJson: String, devicesJson: String): Boolean {
        if (!minimalOpen()) return false
        refresh(optionsJson, devicesJson)
        return true
    }

    fun minimalDeviceState(optionsJson: String, devicesJson: String, phase: String, targetDeviceId: String, message: String): Boolean {
        if (!minimalOpen()) return false
        // A successful connection clears the phase, so the device row falls back to the plain
        // connected label.
        devicePhase = if (phase == "success") "" else phase
        deviceTarget = targetDeviceId
        deviceMessage = message
        refresh(optionsJson, devicesJson)
        return true
    }

    fun minimalEpisodeState(optionsJson: String, phase: String, targetIndex: Double, message: String): Boolean {
        if (!minimalOpen()) return false
        // Only loading and failure are kept; any other phase clears the episode marker.
        episodePhase = if (phase == "loading" || phase == "failure") phase else ""
        // The index is truncated, e.g. 2.9 becomes 2.
        episodeTarget = targetIndex.toInt()
        episodeMessage = message
        // Reuses the current device list, since this call brings only new options.
        refresh(optionsJson, devices.toString())
        return true
    }

    /**
     * Checks the style of the options last loaded, which is the style of the panel on screen.
     */
    private fun minimalOpen() = dialog != null && options.optString("panelStyle") == "minimal"

    private fun load(optionsJson: String, devicesJson: String) {
        // A malformed options string throws here and show() turns it into an error, but a
        // malformed device list just becomes empty.
        options = JSONObject(optionsJson)
        devices = try { JSONArray(devicesJson) } catch (e: Exception) { JSONArray() }
        // Each load resets the volume base from the options, replacing any value learned from key
        // presses.
        volumeKnown = flag(options, "volumeKnown")
        volume = options.optDouble("volume", 0.0)
    }

    private fun flag(json: JSONObject?, key: String): Boolean {
        val value = json?.opt(key)
        // Accepts boolean true or the strings "true" and "1"; anything else, including a missing
        // key or a null object, counts as false.
        return value == true || value == "true" || value == "1"
    }

    private fun send(action: String, vararg fields: Pair<String, Any?>) {
        val json = JSONObject().put("action", action)
        // Null values become JSONObject.NULL so the key still appears in the JSON, with a null
        // value.
        for ((key, value) in fields) json.put(key, value ?: JSONObject.NULL)
        onAction(json.toString())
    }

    /**
     * Blank or unparsable colour strings fall back instead of throwing.
     */
    private fun color(value: String?, fallback: Int): Int =
        try { if (value.isNullOrBlank()) fallback else Color.parseColor(value.trim()) } catch (e: Exception) { fallback }

    private fun palette(activity: Activity) {
        val theme = options.optString("theme", "dark")
        // Night mode is read from the activity's current configuration, so "auto" follows the
        // system setting at render time.
        val night = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // Any theme other than dark or auto gives the light palette, and a missing theme counts as
        // dark.
        val dark = theme == "dark" || (theme == "auto" && night)
        bg = if (dark) 0xFF1E1F26.toInt() else Color.WHITE
        fg = if (dark) Color.WHITE else 0xFF1A1A1A.toInt()
        muted = if (dark) 0xFFB4B6C0.toInt() else 0xFF5F6270.toInt()
        buttonBg = if (dark) 0xFF343643.toInt() else 0xFFE9EAF0.toInt()
        val look = options.optJSONObject("appearance")
        accent = color(look?.optString("progressColor"), 0xFF2F80ED.toInt())
        track = color(look?.optString("progressTrackColor"), if (dark) 0xFF4A4C58.toInt() else 0xFFCCCED8.toInt())
        // The selected-button colour defaults to the accent, so a custom progressColor also tints
        // the current episode unless episodeSelectedColor is set.
        selectedBg = color(look?.optString("episodeSelectedColor"), accent)
    }

    /**
     * With no dialog the density falls back to 1, so the value is used as raw pixels.
     */
    private fun dp(value: Int): Int = (value * (dialog?.context?.resources?.displayMetrics?.density ?: 1f)).toInt()

    private fun shape(fill: Int, radius: Int, oval: Boolean = false) = GradientDrawable().apply {
        setColor(fill)
        // An oval ignores the radius; the seek thumb and the device dots use this.
        if (oval) shape = GradientDrawable.OVAL else cornerRadius = dp(radius).toFloat()
    }

    private fun row(parent: LinearLayout) = LinearLayout(parent.context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(4), 0, dp(4))
        parent.addView(this, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Episode buttons go in this row, so a long list scrolls sideways instead of wrapping.
     */
    private fun scrollRow(parent: LinearLayout): LinearLayout {
        val scroll = HorizontalScrollView(parent.context)
        parent.addView(scroll)
        return LinearLayout(parent.context).apply { orientation = LinearLayout.HORIZONTAL; scroll.addView(this) }
    }

    private fun text(parent: LinearLayout, value: String, color: Int = fg, size: Float = 14f, weight: Float = 0f) = TextView(parent.context).apply {
        text = value
        setTextColor(color)
        textSize = size
        setPadding(dp(2), dp(2), dp(6), dp(2))
        // A positive weight sets the width to 0, so the view takes the row's leftover space, as
        // the title and device name do.
        parent.addView(this, LinearLayout.LayoutParams(if (weight > 0) 0 else WRAP_CONTENT, WRAP_CONTENT, weight))
    }

    /**
     * Builds a rounded text button on top of text(). A disabled button is dimmed to 40% and gets
     * no clicks, while a selected one uses white text on selectedBg.
     */
    private fun button(parent: LinearLayout, label: String, tag: String, enabled: Boolean = true, selected: Boolean = false, onClick: () -> Unit) =
        text(parent, label, if (selected) Color.WHITE else fg).apply {
            this.tag = tag
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = shape(if (selected) selectedBg else buttonBg, 8)
            isEnabled = enabled
            isSelected = selected
            alpha = if (enabled) 1f else 0.4f
            (layoutParams as LinearLayout.LayoutParams).setMargins(0, 0, dp(6), 0)
            setOnClickListener { onClick() }
        }

    /**
     * A missing or empty name shows as 未选择设备.
     */
    private fun deviceName(): String = options.optJSONObject("currentDevice")?.optString("name")?.ifEmpty { null } ?: "未选择设备"

    /**
     * The starting and completed flags take priority over the state string, and an unknown state
     * reads as 未连接.
     */
    private fun stateText(): String = when {
        flag(options, "mediaStarting") -> "正在投屏…"
        flag(options, "playbackCompleted") -> "播放完毕"
        else -> when (options.optString("state")) {
            "casting" -> "投屏中"
            "paused" -> "已暂停"
            "stopped" -> "已停止"
            "connecting" -> "连接中"
            "connected" -> "已连接"
            "discovering" -> "搜索设备中"
            "error" -> "投屏出错"
            else -> "未连接"
        }
    }

    /**
     * Discards the old content and builds a fresh tree, replacing the saved view references; it
     * returns early if the dialog has no owner activity.
     */
    private fun render() {
        val current = dialog ?: return
        // The palette is computed again on every render, so a theme change sent in new options
        // takes effect.
        palette(current.ownerActivity ?: return)
        val minimal = options.optString("panelStyle") == "minimal"
        val hasDevice = flag(options, "hasCurrentDevice")
        val root = LinearLayout(current.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
            background = shape(bg, 16)
        }
        val header = row(root)
        text(header, options.optString("title"), fg, 18f, 1f).setTypeface(null, Typeface.BOLD)
        if (flag(options, "showThemeToggle")) button(header, "主题", "toggleTheme") { send("toggleTheme") }
        // Closing goes through dismiss(), so the listener still reports hide.
        button(header, "关闭", "close") { dialog?.dismiss() }
        text(root, options.optString("subtitle"), muted, 12f)
        // The full panel always lists devices, while the minimal one hides the list once a device
        // is connected.
        if (!minimal || !hasDevice) renderDevices(root)
        // Connection first: the minimal panel shows only the device list until a device is chosen.
        if (!(minimal && flag(options, "connectionFirstActive") && !hasDevice)) renderPlayer(root, minimal, hasDevice)
        // The ScrollView keeps a tall panel reachable on short screens.
        current.setContentView(ScrollView(current.context).apply { addView(root) })
        // The transparent window lets the rounded root background show, and the panel fills the
        // width at the bottom of the screen.
        current.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(MATCH_PARENT, WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    private fun renderDevices(root: LinearLayout) {
        val searching = flag(options, "searching")
        val head = row(root)
        text(head, "设备 (" + devices.length() + ")", fg, 15f, 1f)
        // While a search runs, the refresh button is disabled and reads 搜索中…; refreshText replaces
        // its default label.
        if (flag(options, "showRefresh")) button(head, if (searching) "搜索中…" else options.optString("refreshText", "扫描设备"), "refresh", !searching) { send("refresh") }
        if (devices.length() == 0) text(root, if (searching) "正在搜索同一 Wi-Fi 下的设备…" else "未发现设备，请确认电视与手机在同一 Wi-Fi", muted)
        val currentId = options.optJSONObject("currentDevice")?.optString("id")
        for (i in 0 until devices.length()) {
            // Entries that are not objects are skipped, but the header still counts them.
            val device = devices.optJSONObject(i) ?: continue
            val id = device.optString("id")
            // With no currentDevice, currentId is null and no id matches it, so only the device's
            // own flag can mark it connected.
            val connected = id == currentId || flag(device, "connected")
            val line = row(root).apply {
                tag = "device:$id"
                // Tapping anywhere on the row sends selectDevice, even for the device already
                // connected.
                setOnClickListener { send("selectDevice", "deviceId" to id) }
            }
            // Placeholder art: a dot, green for the connected device, grey otherwise.
            line.addView(TextView(root.context).apply { background = shape(if (connected) 0xFF27AE60.toInt() else 0xFF8A8D99.toInt(), 0, true) }, LinearLayout.LayoutParams(dp(10), dp(10)).apply { setMargins(0, 0, dp(8), 0) })
            val model = device.optString("modelName")
            text(line, device.optString("name") + if (model.isNotEmpty()) " · $model" else "", fg, 14f, 1f)
            // A pending connect or a failure for this device takes the place of its connected
            // label.
            val status = when {
                devicePhase == "loading" && deviceTarget == id -> "连接中…"
                devicePhase == "failure" && deviceTarget == id -> "连接失败"
                connected -> "已连接"
                else -> ""
            }
            text(line, status, muted, 12f)
        }
        // The failure message is shown once, below the list, and only when one was given.
        if (devicePhase == "failure" && deviceMessage.isNotEmpty()) text(root, deviceMessage, 0xFFE5534B.toInt(), 12f)
    }

    /**
     * Builds the media, state, seek, transport and volume rows, then the optional rate, episode,
     * quality, quick-action and extra rows, saving the views that are later patched in place.
     */
    private fun renderPlayer(root: LinearLayout, minimal: Boolean, hasDevice: Boolean) {
        val hasMedia = flag(options, "hasCurrentMedia")
        val state = options.optString("state")
        text(root, options.optString("mediaTitle"), fg, 16f).setTypeface(null, Typeface.BOLD)
        if (options.optString("mediaSubtitle").isNotEmpty()) text(root, options.optString("mediaSubtitle"), muted, 12f)
        val stateRow = row(root)
        stateLabel = text(stateRow, deviceName() + " · " + stateText(), muted, 13f, 1f)
        if (hasDevice) button(stateRow, "断开", "disconnect") { send("disconnect") }

        val bar = row(root)
        timeLabel = text(bar, "", muted, 12f)
        seekBar = SeekBar(root.context).apply {
            max = SEEK_MAX
            progressTintList = ColorStateList.valueOf(accent)
            progressBackgroundTintList = ColorStateList.valueOf(track)
            // A valid progressThumbIcon image replaces the default 14dp accent dot.
            thumb = thumbIcon() ?: shape(accent, 0, true).apply { setSize(dp(14), dp(14)) }
            bar.addView(this, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        durationLabel = text(bar, "", muted, 12f)
        // Fills the new labels and bar from the current options straight away.
        showProgress()

        // Only the labels change with the style (10 s minimal, 15 s otherwise); the seek actions
        // themselves carry no amount.
        val skip = if (minimal) 10 else 15
        val transport = row(root)
        button(transport, "-${skip}s", "seekBackward", hasMedia) { send("seekBackward") }
        val media = options.opt("media")
        // No media gives 开始投屏, paused gives 播放, stopped gives 继续投屏, and any other state gives 暂停.
        val playText = if (!hasMedia) "开始投屏" else if (state == "paused") "播放" else if (state == "stopped") "继续投屏" else "暂停"
        // Enabled only with a device and either current media or a media object to start; without
        // current media, a tap sends startSelectedMedia with that object.
        playButton = button(transport, playText, "togglePlayback", hasDevice && (hasMedia || media is JSONObject), true) {
            if (hasMedia) send("togglePlayback") else send("startSelectedMedia", "media" to media)
        }
        stopButton = button(transport, if (state == "stopped") "重新投屏" else "停止", "toggleStop", hasMedia) { send("toggleStop") }
        button(transport, "+${skip}s", "seekForward", hasMedia) { send("seekForward") }

        val volumeRow = row(root)
        button(volumeRow, "音量-", "volumeDown", hasDevice) { send("volumeDown") }
        // Shows the rounded percent clamped to 0..100, e.g. 0.456 shows 46%, or --% while the
        // volume is unknown.
        volumeLabel = text(volumeRow, if (volumeKnown) "${Math.round(volume.coerceIn(0.0, 1.0) * 100)}%" else "--%")
        button(volumeRow, "音量+", "volumeUp", hasDevice) { send("volumeUp") }
        button(volumeRow, "静音", "toggleMute", hasDevice) { send("toggleMute") }

        if (flag(options, "showPlaybackRate")) {
            val rateRow = row(root)
            text(rateRow, options.optString("playbackRateLabel", "倍速"))
            val supported = options.optString("playbackRateSupport") == "supported"
            val rates = options.optJSONArray("playbackRates") ?: JSONArray()
            val currentRate = options.optDouble("playbackRate", 1.0)
            for (i in 0 until rates.length()) {
                val rate = rates.optDouble(i)
                // Whole rates lose the decimals, e.g. 2.0 gives 2x and 1.25 gives 1.25x, and the
                // label also forms the tag.
                val label = (if (rate == Math.floor(rate)) rate.toLong().toString() else rate.toString()) + "x"
                // A rate counts as selected within 0.0001 of the current one, which absorbs
                // floating-point rounding.
                button(rateRow, label, "rate:$label", supported, Math.abs(rate - currentRate) < 0.0001) { send("setPlaybackRate", "rate" to rate) }
            }
            if (!supported) {
                // An explicit disabled text wins; otherwise the text depends on whether support is
                // still unknown or plainly unsupported.
                val fallback = if (options.optString("playbackRateSupport") == "unknown") options.optString("playbackRateDetectingText") else options.optString("playbackRateUnsupportedText")
                text(rateRow, options.optString("playbackRateDisabledText").ifEmpty { fallback }, muted, 12f).tag = "playbackRateText"
            }
        }

        val episodes = options.optJSONArray("episodes") ?: JSONArray()
        if (flag(options, "showEpisodeControls") && episodes.length() > 0) {
            val current = options.optInt("currentEpisodeIndex", 0)
            // A local episode load in progress overrides the pendingEpisodeIndex option.
            val pending = if (episodePhase == "loading") episodeTarget else options.optInt("pendingEpisodeIndex", -1)
            // Previous and next are judged from the pending episode when there is one, e.g.
            // current 0 and pending 3 of 5 enables both.
            val base = if (pending >= 0) pending else current
            val head = row(root)
            text(head, "选集", fg, 14f, 1f)
            button(head, "上一集", "previousEpisode", base > 0) { send("previousEpisode") }
            button(head, "下一集", "nextEpisode", base < episodes.length() - 1) { send("nextEpisode") }
            val list = scrollRow(root)
            for (i in 0 until episodes.length()) {
                val episode = episodes.optJSONObject(i) ?: continue
                // An untitled episode gets 第N集, numbered from 1.
                val title = episode.optString("title").ifEmpty { "第${i + 1}集" }
                // The pending episode gets a trailing ellipsis, while the highlight stays on the
                // current one until the options change.
                button(list, if (i == pending) "$title…" else title, "episode:$i", true, i == current) {
                    send("selectEpisode", "index" to i, "media" to episode)
                }
            }
            if (episodePhase == "failure" && episodeMessage.isNotEmpty()) text(root, episodeMessage, 0xFFE5534B.toInt(), 12f)
        }

        val qualities = options.optJSONArray("qualities") ?: JSONArray()
        if (flag(options, "showQualityControls") && qualities.length() > 0) {
            val qualityRow = row(root)
            text(qualityRow, "清晰度")
            val currentQuality = options.optString("currentQuality")
            for (i in 0 until qualities.length()) {
                val quality = qualities.optJSONObject(i) ?: continue
                // A quality with no id is matched by its label.
                val id = quality.optString("id").ifEmpty { quality.optString("label") }
                button(qualityRow, quality.optString("label"), "quality:$i", true, id == currentQuality) { send("selectQuality", "quality" to quality) }
            }
        }

        if (minimal) {
            // minimalQuickActions is a JSON string inside the options, and a malformed one yields
            // no buttons.
            val quick = try { JSONArray(options.optString("minimalQuickActions", "[]")) } catch (e: Exception) { JSONArray() }
            val quickRow = row(root)
            for (i in 0 until quick.length()) {
                val item = quick.optJSONObject(i) ?: continue
                // Only an explicit boolean false hides an item, so a missing visible field shows
                // it.
                if (item.opt("visible") == false) continue
                val disabled = flag(item, "disabled")
                val label = if (disabled && item.optString("disabledText").isNotEmpty()) item.optString("disabledText") else item.optString("title")
                button(quickRow, label, "quick:" + item.optString("id"), !disabled) {
                    send("panelAction", "actionId" to item.optString("id"), "kind" to item.optString("kind", "custom"), "value" to item.optString("value"))
                }
            }
        }

        val extras = row(root)
        if (flag(options, "danmakuSupported")) {
            val enabled = flag(options, "danmakuEnabled")
            // The action carries the wanted new state, the opposite of the one shown.
            button(extras, if (enabled) "弹幕 开" else "弹幕 关", "toggleDanmaku", true, enabled) { send("toggleDanmaku", "enabled" to !enabled) }
        }
        if (flag(options, "showCustomAction")) button(extras, options.optString("customActionText"), "customAction") { send("customAction") }
    }

    /**
     * Returns unless renderPlayer has made the bar and the time label.
     */
    private fun showProgress() {
        val bar = seekBar ?: return
        val label = timeLabel ?: return
        val minimal = options.optString("panelStyle") == "minimal"
        // A missing, infinite, NaN or non-positive duration counts as 0, which disables the bar.
        val duration = options.optDouble("duration", 0.0).takeIf { it.isFinite() && it > 0 } ?: 0.0
        val current = options.optDouble("currentTime", 0.0).takeIf { it.isFinite() } ?: 0.0
        val format = { s: Double -> if (minimal) CastScreenNative.minimalPanelTimeText(s) else CastScreenNative.formatTime(s) }
        label.text = format(current)
        durationLabel?.text = format(duration)
        bar.isEnabled = duration > 0 && flag(options, "hasCurrentMedia")
        // For example, 30 s of 120 s gives 250 of 1000, and a current time past the duration shows
        // a full bar.
        bar.progress = if (duration > 0) (current / duration * SEEK_MAX).toInt().coerceIn(0, SEEK_MAX) else 0
        // A new listener is set on each call, so drags map against the latest duration and
        // onAction.
        bar.setOnSeekBarChangeListener(
            if (minimal) MinimalProgressSeekListener(label, duration, SEEK_MAX, onAction)
            else ProgressSeekListener(duration, SEEK_MAX, label, onAction)
        )
    }

    /** The appearance's progressThumbIcon, when it is a base64 data URI of an image. */
    private fun thumbIcon(): BitmapDrawable? {
        val uri = options.optJSONObject("appearance")?.optJSONObject("progressThumbIcon")?.optString("dataUri") ?: return null
        val comma = uri.indexOf("base64,")
        if (!uri.startsWith("data:") || comma < 0) return null
        return try {
            // The payload starts just after the seven characters of "base64,".
            val bytes = Base64.decode(uri.substring(comma + 7), Base64.DEFAULT)
            // Bad base64 throws into the catch, and bytes that aren't an image give null; both
            // leave the default thumb.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(dialog!!.context.resources, it) }
        } catch (e: Exception) {
            null
        }
    }

    /** Hardware volume keys go to the renderer while a device is connected. */
    private fun volumeKey(code: Int, event: KeyEvent): Boolean {
        // Other keys are left to the dialog's normal handling.
        val step = when (code) {
            KeyEvent.KEYCODE_VOLUME_UP -> 1
            KeyEvent.KEYCODE_VOLUME_DOWN -> -1
            else -> return false
        }
        // With no connected device, volume keys are not consumed and reach the system.
        if (!flag(options, "hasCurrentDevice")) return false
        // Only key-down adds a step, so each auto-repeat counts and key-up adds nothing, though
        // both are consumed.
        if (event.action == KeyEvent.ACTION_DOWN) {
            volumeSteps += step
            drainVolume()
        }
        return true
    }

    /** One renderer command at a time; key presses made meanwhile are summed into the next one. */
    private fun drainVolume() {
        // Returns while a request is outstanding; that request's callback calls drainVolume()
        // again to send what has piled up.
        if (volumeBusy || volumeSteps == 0) return
        volumeBusy = true
        // With no known base, the renderer's volume is read first, and the steps stay queued until
        // it answers.
        if (!volumeKnown) {
            val accepted = CastScreenNative.synchronizeVolume({ json ->
                volumeBusy = false
                val read = try { JSONObject(json).getDouble("volume") } catch (e: Exception) { -1.0 }
                // Only a reading in 0..1 is accepted; anything else, including a missing field
                // parsed as -1, fails and drops the queued steps.
                if (read in 0.0..1.0) {
                    volume = read
                    volumeKnown = true
                    drainVolume()
                } else {
                    volumeFailed("接收端未返回当前音量")
                }
            }, { _, message ->
                volumeBusy = false
                volumeFailed(message)
            })
            // A request the native side refuses clears the busy flag here and reports the failure.
            if (!accepted) {
                volumeBusy = false
                volumeFailed("当前没有可控制音量的投屏设备")
            }
            return
        }
        // For example, volume 0.40 with three queued up-presses targets 0.43, while ten
        // down-presses from 0.05 clamp to 0.
        val target = (volume + VOLUME_STEP * volumeSteps).coerceIn(0.0, 1.0)
        // Steps are cleared before the reply, so presses made during the request form the next
        // batch.
        volumeSteps = 0
        CastScreenNative.setVolume(target, { json ->
            volumeBusy = false
            val confirmed = try { JSONObject(json).getDouble("volume") } catch (e: Exception) { -1.0 }
            if (confirmed in 0.0..1.0) {
                // The confirmed value, not the target, becomes the new base.
                volume = confirmed
                send("physicalVolumeChanged", "volume" to confirmed, "volumeKnown" to true)
                drainVolume()
            } else {
                volumeFailed("接收端未返回已确认音量")
            }
        }, { _, message ->
            volumeBusy = false
            volumeFailed(message)
        })
    }

    private fun volumeFailed(message: String) {
        // Queued presses are dropped so they aren't sent later; the report carries the last known
        // volume.
        volumeSteps = 0
        send("physicalVolumeFailed", "volumeKnown" to volumeKnown, "volume" to volume, "message" to message)
    }
}
