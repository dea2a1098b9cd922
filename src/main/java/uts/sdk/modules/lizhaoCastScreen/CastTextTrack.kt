/*
 * Describes one text track. The id, kind and format fields are required, while url, language,
 * label and isDefault may stay null.
 */
package uts.sdk.modules.lizhaoCastScreen

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CastTextTrack(
	@JsonNotNull
	open var id: String,
	@JsonNotNull
	open var kind: String,
	@JsonNotNull
	open var format: String,
	open var url: String? = null,
	open var language: String? = null,
	open var label: String? = null,
	open var isDefault: Boolean? = null
) : UTSObject()
