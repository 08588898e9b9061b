/*
 * A plain holder of nine nullable fields, all defaulting to null, so callers may set any subset;
 * note isAgreement is a String, unlike the Boolean flags.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.UTSObject

open class SaveGoldWidgetConfigOptions (
	open var token: String? = null,
	open var vipTime: String? = null,
	open var bookId: String? = null,
	open var pureGold: String? = null,
	open var lang: String? = null,
	open var isEnabled: Boolean? = null,
	open var debugEnabled: Boolean? = null,
	open var isAgreement: String? = null,
	open var userId: String? = null

) : UTSObject()
