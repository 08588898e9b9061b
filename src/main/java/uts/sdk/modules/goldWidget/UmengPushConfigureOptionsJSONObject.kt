package uts.sdk.modules.goldWidget

import io.dcloud.uts.UTSJSONObject

/**
 * Same field names and types as UmengPushConfigureOptions, held as UTSJSONObject properties with a
 * no-argument constructor.
 */
open class UmengPushConfigureOptionsJSONObject : UTSJSONObject() {
	open var appKey: String? = null
	open var channel: String? = null
	open var alias: String? = null
	open var aliasType: String? = null
	open var privacyConsentGranted: Boolean? = null
	open var enableLog: Boolean? = null
	open var autoAlert: Boolean? = null
	open var showNoticeWhenForeground: Boolean? = null
}
