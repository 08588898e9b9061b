/*
 * Carries the same nine fields as SaveGoldWidgetConfigOptions, but as a UTSJSONObject subclass
 * with no constructor parameters, so each value is assigned after construction.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.UTSJSONObject

open class SaveGoldWidgetConfigOptionsJSONObject : UTSJSONObject() {
	open var token: String? = null
	open var vipTime: String? = null
	open var bookId: String? = null
	open var pureGold: String? = null
	open var lang: String? = null
	open var isEnabled: Boolean? = null
	open var debugEnabled: Boolean? = null
	open var isAgreement: String? = null
	open var userId: String? = null
}
