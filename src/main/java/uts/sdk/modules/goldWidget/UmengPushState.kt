/*
 * Snapshots push state with every field marked @JsonNotNull; the four Boolean flags default to
 * false, but deviceToken, alias, aliasType and pendingEventCount must be passed in.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UmengPushState (
	@JsonNotNull
	open var configured: Boolean = false,
	@JsonNotNull
	open var appKeyConfigured: Boolean = false,
	@JsonNotNull
	open var privacyConsentGranted: Boolean = false,
	@JsonNotNull
	open var deviceToken: String,
	@JsonNotNull
	open var alias: String,
	@JsonNotNull
	open var aliasType: String,
	@JsonNotNull
	open var pendingEventCount: Number,
	@JsonNotNull
	open var showNoticeWhenForeground: Boolean = false

) : UTSObject()
