package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.toString_number_nullable

// Helpers that build recommended actions, classify media sources by URL, MIME type and media kind,
// and pick a text track.
fun buildRecommendedActions(diagnostics: CastDiagnostics): UTSArray<String> {
  // Two checks are always listed first; the error and device-count items are added only when they
  // apply.
  val actions = UTSArray<String>()
  actions.push("确认已重新打包并安装包含 lizhao-cast-screen 的最新 Android 自定义基座")
  actions.push("按 pendingRuntimeChecks 补齐 DMR 协议 smoke 和真实 DLNA 设备验收")
  if (!numberEquals(diagnostics.lastErrorCode, 0)) {
    actions.push("优先排查最近错误：" + diagnostics.lastErrorMessage)
  }
  if (numberEquals(diagnostics.deviceCount, 0)) {
    actions.push("确认手机与电视/盒子在同一 Wi-Fi，并重新搜索设备")
  }
  return actions
}
/**
 * Adds a flag at most once, so callers can raise the same flag from several checks.
 */
fun appendUniqueFlag(flags: UTSArray<String>, flag: String) {
  if (!flags.includes(flag)) {
    flags.push(flag)
  }
}
/**
 * Plain substring test with no early exit; an empty keyword list gives false.
 */
fun textIncludesAny(text: String, keywords: UTSArray<String>): Boolean {
  var matched = false
  for (keyword in keywords) {
    if (text.indexOf(keyword) >= 0) {
      matched = true
    }
  }
  return matched
}
/**
 * Null becomes an empty string, so the keyword scan runs over nothing instead of failing.
 */
fun stringifyNullable(value: Any?): String {
  if (value == null) {
    return ""
  }
  return toString_number_nullable(value, 10)
}
fun isLikelyVideoMediaSource(lowerUrl: String, mimeText: String, mediaKindText: String): Boolean {
  // An explicit mediaKind decides the result. Any other non-empty kind falls through to the MIME
  // and URL checks.
  if (mediaKindText == "video") {
    return true
  }
  if (mediaKindText == "audio" || mediaKindText == "image") {
    return false
  }
  // Suffix checks miss query strings, so ".mp4?" is also matched anywhere. ".m3u8" matches
  // anywhere, so HLS counts as video even though inspection marks it as a stream risk.
  return mimeText.startsWith("video/") || lowerUrl.endsWith(".mp4") || lowerUrl.endsWith(".mov") || lowerUrl.endsWith(".m4v") || lowerUrl.endsWith(".ts") || lowerUrl.indexOf(".mp4?") >= 0 || lowerUrl.indexOf(".m3u8") >= 0
}
fun isLikelyAudioMediaSource(lowerUrl: String, mimeText: String, mediaKindText: String): Boolean {
  if (mediaKindText == "audio") {
    return true
  }
  if (mediaKindText == "video" || mediaKindText == "image") {
    return false
  }
  return mimeText.startsWith("audio/") || lowerUrl.endsWith(".mp3") || lowerUrl.endsWith(".m4a") || lowerUrl.endsWith(".aac") || lowerUrl.endsWith(".wav") || lowerUrl.endsWith(".flac") || lowerUrl.indexOf(".mp3?") >= 0 || lowerUrl.indexOf(".m4a?") >= 0 || lowerUrl.indexOf(".aac?") >= 0 || lowerUrl.indexOf(".wav?") >= 0 || lowerUrl.indexOf(".flac?") >= 0
}
fun isLikelyImageMediaSource(lowerUrl: String, mimeText: String, mediaKindText: String): Boolean {
  if (mediaKindText == "image") {
    return true
  }
  if (mediaKindText == "video" || mediaKindText == "audio") {
    return false
  }
  return mimeText.startsWith("image/") || lowerUrl.endsWith(".jpg") || lowerUrl.endsWith(".jpeg") || lowerUrl.endsWith(".png") || lowerUrl.endsWith(".webp") || lowerUrl.endsWith(".gif") || lowerUrl.endsWith(".bmp") || lowerUrl.indexOf(".jpg?") >= 0 || lowerUrl.indexOf(".jpeg?") >= 0 || lowerUrl.indexOf(".png?") >= 0 || lowerUrl.indexOf(".webp?") >= 0 || lowerUrl.indexOf(".gif?") >= 0 || lowerUrl.indexOf(".bmp?") >= 0
}
fun isAudioMediaSource(media: CastMediaSource?): Boolean {
  if (media == null) {
    return false
  }
  val lowerUrl = media.url.trim().toLowerCase()
  val mimeText = if (media.mimeType == null) {
    ""
  } else {
    media.mimeType!!.toLowerCase()
  }
  val mediaKindText = if (media.mediaKind == null) {
    ""
  } else {
    media.mediaKind!!.toLowerCase()
  }
  return isLikelyAudioMediaSource(lowerUrl, mimeText, mediaKindText)
}
fun preferredTextTrackByAndroid(media: CastMediaSource?): CastTextTrack? {
  if (media == null) {
    return null
  }
  val textTracks = if (media.textTracks != null) {
    media.textTracks!!
  } else {
    UTSArray<CastTextTrack>()
  }
  // An empty list returns null before the preferred id is looked at.
  if (numberEquals(textTracks.length, 0)) {
    return null
  }
  val preferredTextTrackId = (if (media.preferredTextTrackId == null) {
    ""
  } else {
    media.preferredTextTrackId!!.trim()
  })
  // If a preferred id is given but matches no track, the result is null. It does not fall back to
  // the default or first track.
  if (preferredTextTrackId.length > 0) {
    var i: Number = 0
    while (i < textTracks.length) {
      if (textTracks[i].id == preferredTextTrackId) {
        return textTracks[i]
      }
      i++
    }
    return null
  }
  var i: Number = 0
  while (i < textTracks.length) {
    if (textTracks[i].isDefault == true) {
      return textTracks[i]
    }
    i++
  }
  // The list is non-empty here, so index 0 exists.
  return textTracks[0]
}
fun isImageMediaSource(media: CastMediaSource?): Boolean {
  if (media == null) {
    return false
  }
  val lowerUrl = media.url.trim().toLowerCase()
  val mimeText = if (media.mimeType == null) {
    ""
  } else {
    media.mimeType!!.toLowerCase()
  }
  val mediaKindText = if (media.mediaKind == null) {
    ""
  } else {
    media.mediaKind!!.toLowerCase()
  }
  return isLikelyImageMediaSource(lowerUrl, mimeText, mediaKindText)
}
fun defaultMimeTypeForMedia(media: CastMediaSource): String {
  val configuredMimeType = if (media.mimeType == null) {
    ""
  } else {
    media.mimeType!!.trim()
  }
  // A configured MIME type is returned trimmed but not lowercased.
  if (configuredMimeType.length > 0) {
    return configuredMimeType
  }
  // Image is tested before audio, and anything unrecognised defaults to video/mp4.
  if (isImageMediaSource(media)) {
    return "image/jpeg"
  }
  if (isAudioMediaSource(media)) {
    return "audio/mpeg"
  }
  return "video/mp4"
}
/**
 * When URL and MIME hints match more than one kind, image wins over audio, and audio wins over
 * video.
 */
fun mediaKindForInspection(likelyVideo: Boolean, likelyAudio: Boolean, likelyImage: Boolean): String {
  if (likelyImage) {
    return "image"
  }
  if (likelyAudio) {
    return "audio"
  }
  if (likelyVideo) {
    return "video"
  }
  return "unknown"
}
fun inspectMediaSourceInternal(media: CastMediaSource?): CastMediaInspection {
  val flags = UTSArray<String>()
  val suggestions = UTSArray<String>()
  // Null media is reported as empty and unsupported, with kind "unknown".
  if (media == null) {
    appendUniqueFlag(flags, "missing-media")
    suggestions.push("请传入 media.url，并确保电视可直接访问该地址")
    return CastMediaInspection(
      false,
      true,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      false,
      "unknown",
      flags,
      suggestions,
      "媒体源缺失，不能进入投屏流程"
    )
  }
  val urlText = (if (media.url == null) {
    ""
  } else {
    media.url.trim()
  })
  val lowerUrl = urlText.toLowerCase()
  val mimeText = if (media.mimeType == null) {
    ""
  } else {
    media.mimeType!!.toLowerCase()
  }
  val mediaKindText = if (media.mediaKind == null) {
    ""
  } else {
    media.mediaKind!!.toLowerCase()
  }
  val headersText = stringifyNullable(media.headers).toLowerCase()
  val empty = urlText.length == 0
  // The "http" result is also true for https URLs, so https alone does not block support.
  val http = lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")
  val https = lowerUrl.startsWith("https://")
  val localOrTooLocal = lowerUrl.startsWith("file://") || lowerUrl.startsWith("content://") || lowerUrl.startsWith("blob:") || lowerUrl.startsWith("data:") || lowerUrl.startsWith("wxfile://") || lowerUrl.startsWith("_doc/") || lowerUrl.startsWith("_downloads/")
  // The URL and MIME text are joined with a space so a keyword cannot match across the boundary
  // between them.
  val drmOrStreamRisk = textIncludesAny(lowerUrl + " " + mimeText, _uA(".m3u8", ".mpd", "widevine", "fairplay", "drm", "encrypt"))
  // The header text is scanned as well, so a key such as "cookie" in the headers sets the auth
  // flag.
  val authRisk = textIncludesAny(lowerUrl + " " + headersText, _uA("token=", "sign=", "signature=", "auth=", "authorization", "cookie", "session", "jwt"))
  // Private IPv4 ranges; for 172.x only 172.16.0.0/12 counts, so the 172.2x prefix must be a two-digit octet
  val lanUrl = lowerUrl.startsWith("http://192.168.") || lowerUrl.startsWith("http://10.") || lowerUrl.startsWith("http://172.16.") || lowerUrl.startsWith("http://172.17.") || lowerUrl.startsWith("http://172.18.") || lowerUrl.startsWith("http://172.19.") || (lowerUrl.startsWith("http://172.2") && lowerUrl.length > 13 && lowerUrl[12] in '0'..'9' && lowerUrl[13] == '.') || lowerUrl.startsWith("http://172.30.") || lowerUrl.startsWith("http://172.31.")
  val likelyVideo = isLikelyVideoMediaSource(lowerUrl, mimeText, mediaKindText)
  val likelyAudio = isLikelyAudioMediaSource(lowerUrl, mimeText, mediaKindText)
  val likelyImage = isLikelyImageMediaSource(lowerUrl, mimeText, mediaKindText)
  val mediaKind = mediaKindForInspection(likelyVideo, likelyAudio, likelyImage)
  if (empty) {
    appendUniqueFlag(flags, "empty-url")
  }
  // An empty URL gets only "empty-url", not "non-http-url" as well.
  if (!empty && !http) {
    appendUniqueFlag(flags, "non-http-url")
  }
  if (https) {
    appendUniqueFlag(flags, "https-dlna-risk")
  }
  if (localOrTooLocal) {
    appendUniqueFlag(flags, "local-file")
  }
  if (drmOrStreamRisk) {
    appendUniqueFlag(flags, "drm-or-streaming-risk")
  }
  if (authRisk) {
    appendUniqueFlag(flags, "auth-risk")
  }
  if (!likelyVideo && !likelyAudio && !likelyImage) {
    appendUniqueFlag(flags, "unknown-media-type")
  }
  if (lanUrl) {
    appendUniqueFlag(flags, "lan-url")
  }
  if (empty) {
    suggestions.push("请填写电视可直接访问的 http/https 媒体地址")
  }
  if (!empty && !http) {
    suggestions.push("首版只支持远端 http/https 媒体 URL，本地文件、blob、data 和小程序临时文件需要先转为可访问 URL")
  }
  if (https) {
    suggestions.push("检测到 https 媒体 URL，部分 DLNA DMR（尤其 Windows/老电视）不支持 https、公网证书或重定向；若 SetAVTransportURI 返回 716，请改用电视可直接访问的普通 http mp4")
  }
  if (drmOrStreamRisk) {
    suggestions.push("疑似 DRM、HLS/DASH 或加密流，首版不承诺电视端可播放，请使用普通 mp4 做投屏验收")
  }
  if (authRisk) {
    suggestions.push("疑似携带登录态或私有鉴权，电视端通常拿不到 App Cookie/Authorization，建议改为短时免登录播放 URL")
  }
  if (!likelyVideo && !likelyAudio && !likelyImage) {
    suggestions.push("未识别为常见视频、音频或图片类型；MP3 推荐 mediaKind:audio 与 audio/mpeg")
  }
  if (likelyAudio) {
    suggestions.push("MP3 使用 audio/mpeg 和 DLNA musicTrack 投屏；歌词显示仍需真实接收端确认")
  }
  if (likelyImage) {
    suggestions.push("图片投屏走 DLNA 图片资源分支，不提供视频进度、暂停或 seek 能力，真实展示效果需通过电视/盒子确认")
  }
  if (lanUrl) {
    suggestions.push("检测到局域网地址，请确认电视/盒子与手机在同一 Wi-Fi 且接收端可访问该地址")
  }
  // Audio and image sources always add a suggestion. This fallback therefore appears only for
  // video sources with no other findings.
  if (numberEquals(suggestions.length, 0)) {
    suggestions.push("媒体源格式符合首版投屏入口要求，仍需通过真实电视确认可播放")
  }
  // LAN and https findings add advice but do not make the source unsupported.
  val supported = http && !empty && !localOrTooLocal && !drmOrStreamRisk && !authRisk && (likelyVideo || likelyAudio || likelyImage)
  return CastMediaInspection(
    supported,
    empty,
    http,
    localOrTooLocal,
    drmOrStreamRisk,
    authRisk,
    lanUrl,
    likelyVideo,
    likelyAudio,
    likelyImage,
    mediaKind,
    flags,
    suggestions,
    if (supported) "媒体源通过静态预检，可进入真实设备投屏验收" else "媒体源存在投屏风险，请按 suggestions 处理后再投屏"
  )
}
