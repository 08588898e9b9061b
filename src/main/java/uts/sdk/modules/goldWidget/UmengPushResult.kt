package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Result of a push call: errCode and errMsg tell what happened, data carries any value it returns.
 */
open class UmengPushResult (
	@JsonNotNull
	open var errCode: Number,
	@JsonNotNull
	open var success: Boolean = false,
	@JsonNotNull
	open var errMsg: String,
	open var data: Any? = null

) : UTSObject()
