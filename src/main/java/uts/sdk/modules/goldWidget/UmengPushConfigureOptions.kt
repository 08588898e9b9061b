/*
 * Groups eight optional push configuration settings: four strings and four Boolean flags, every
 * one nullable and null unless the caller passes it.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.UTSObject

open class UmengPushConfigureOptions (
	open var appKey: String? = null,
	open var channel: String? = null,
	open var alias: String? = null,
	open var aliasType: String? = null,
	open var privacyConsentGranted: Boolean? = null,
	open var enableLog: Boolean? = null,
	open var autoAlert: Boolean? = null,
	open var showNoticeWhenForeground: Boolean? = null

) : UTSObject()
