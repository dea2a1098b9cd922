// Stand-in for the app runtime's storage calls: values kept as JSON in the app's SharedPreferences,
// so they outlive the process; a missing key reads as "".
package io.dcloud.uniapp.extapi

import android.content.SharedPreferences
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid

private fun prefs(): SharedPreferences = UTSAndroid.getAppContext()!!.getSharedPreferences("uni-storage", 0)

fun getStorageSync(key: String): Any? = prefs().getString(key, null)?.let { JSON.parse(it) } ?: ""

fun setStorageSync(key: String, data: Any?) = prefs().edit().putString(key, JSON.stringify(data)).apply()

fun removeStorageSync(key: String) = prefs().edit().remove(key).apply()
