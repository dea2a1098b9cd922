// Stand-in for the app runtime's UniSDKInstance: the page instance a native component belongs to.
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context)
