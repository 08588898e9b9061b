/*
 * Describes one push event; the six @JsonNotNull fields have no defaults, so each constructor call
 * must supply them, while payload is untyped and optional.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UmengPushMessage (
	@JsonNotNull
	open var eventId: String,
	@JsonNotNull
	open var source: String,
	@JsonNotNull
	open var type: String,
	@JsonNotNull
	open var nativeSource: String,
	@JsonNotNull
	open var applicationState: String,
	@JsonNotNull
	open var timestamp: Number,
	open var payload: Any? = null

) : UTSObject()
