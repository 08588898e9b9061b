/*
 * Exposes the widget and push entry points as function values that return fixed results whatever
 * the input: a fresh default state, false, empty text, or a failure built by the unsupported
 * helpers. Each ByJs function copies a JSON-object argument field by field into the typed options
 * class, or passes null through, and then delegates to the matching value. Callback fields are
 * wrapped in lambdas that forward to the UTSCallback. No state is kept between calls, so a config
 * passed to saveConfig is not seen by a later getState.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback

/**
 * Returns a new instance on each call, so mutating one result never affects another.
 */
fun emptyConfig(): GoldWidgetConfig {
    return GoldWidgetConfig(
        "",
        "",
        "",
        "22K",
        "zh",
        false,
        false
    )
}

/**
 * Builds a new config and target list per call, so no two returned states share nested objects.
 */
fun emptyState(): GoldWidgetState {
    return GoldWidgetState(
        "",
        false,
        false,
        null,
        emptyConfig(),
        emptyTargets()
    )
}

fun emptyTargets(): UTSArray<GoldWidgetInstalledTarget> {
    return UTSArray<GoldWidgetInstalledTarget>()
}

fun unsupportedExportResult(): ExportFileToFilesFail {
    return ExportFileToFilesFail(
        "exportFileToFiles:fail not supported",
        9001000,
        false
    )
}

/**
 * Returned by configureUmengPush, syncUmengPushAlias and onUmengPushMessage whatever their
 * arguments; the message callback is never stored.
 */
fun unsupportedUmengPushResult(): UmengPushResult {
    return UmengPushResult(
        9002000,
        false,
        "umeng push is only supported on app-ios",
        null
    )
}

/**
 * The positional arguments must follow UmengPushState's constructor order.
 */
fun emptyUmengPushState(): UmengPushState {
    return UmengPushState(
        false,
        false,
        false,
        "",
        "",
        "user_id",
        0,
        false
    )
}

/**
 * Ignores options, including null, and returns a fresh empty state.
 */
val saveConfig = fun(options: SaveGoldWidgetConfigOptions?): GoldWidgetState {
    return emptyState()
}


val getState = fun(): GoldWidgetState {
    return emptyState()
}


val syncNow = fun(): Boolean {
    return false
}


val refreshInstalledWidgetTargetsCache = fun(): Boolean {
    return false
}


val getDebugText = fun(): String {
    return ""
}


val clearDebugLogs = fun(): Boolean {
    return true
}


/**
 * Success is never called; with null options or null callbacks, nothing is invoked.
 */
val exportFileToFiles = fun(options: ExportFileToFilesOptions?): Unit {
    val fail = unsupportedExportResult()
    // Fail runs before complete, and both receive the same instance.
    options?.fail?.invoke(fail)
    options?.complete?.invoke(fail)
}


val configureUmengPush = fun(options: UmengPushConfigureOptions?): UmengPushResult {
    return unsupportedUmengPushResult()
}


val syncUmengPushAlias = fun(alias: String?, aliasType: String?): UmengPushResult {
    return unsupportedUmengPushResult()
}


val getUmengPushState = fun(): UmengPushState {
    return emptyUmengPushState()
}


val onUmengPushMessage = fun(callback: ((message: UmengPushMessage) -> Unit)?): UmengPushResult {
    return unsupportedUmengPushResult()
}


fun saveConfigByJs(options: SaveGoldWidgetConfigOptionsJSONObject?): GoldWidgetState {
    // Fields are passed by position, so their order must match SaveGoldWidgetConfigOptions'
    // constructor.
    return saveConfig(if (options != null) SaveGoldWidgetConfigOptions(options.token, options.vipTime, options.bookId, options.pureGold, options.lang, options.isEnabled, options.debugEnabled, options.isAgreement, options.userId) else null)
}

fun getStateByJs(): GoldWidgetState {
    return getState()
}

fun syncNowByJs(): Boolean {
    return syncNow()
}

fun refreshInstalledWidgetTargetsCacheByJs(): Boolean {
    return refreshInstalledWidgetTargetsCache()
}

fun getDebugTextByJs(): String {
    return getDebugText()
}

fun clearDebugLogsByJs(): Boolean {
    return clearDebugLogs()
}

fun exportFileToFilesByJs(options: ExportFileToFilesOptionsJSONObject?) {
    // Each callback is wrapped even when its JSON field is null, because the wrapper reads the
    // field with ?.invoke at call time and skips a missing one.
    exportFileToFiles(if (options != null) ExportFileToFilesOptions(options.sourcePath, options.fileName, { res -> options.success?.invoke(res) }, { res -> options.fail?.invoke(res) }, { res -> options.complete?.invoke(res) }) else null)
}

fun configureUmengPushByJs(options: UmengPushConfigureOptionsJSONObject?): UmengPushResult {
    return configureUmengPush(if (options != null) UmengPushConfigureOptions(options.appKey, options.channel, options.alias, options.aliasType, options.privacyConsentGranted, options.enableLog, options.autoAlert, options.showNoticeWhenForeground) else null)
}

fun syncUmengPushAliasByJs(alias: String?, aliasType: String?): UmengPushResult {
    return syncUmengPushAlias(alias, aliasType)
}

fun getUmengPushStateByJs(): UmengPushState {
    return getUmengPushState()
}

fun onUmengPushMessageByJs(callback: UTSCallback?): UmengPushResult {
    // The native wrapper is cached on the callback so the same JS callback maps to the same function
    return onUmengPushMessage(if (callback != null) (if (callback.fnJS != null) callback.fnJS else {
        // The wrapper is stored before it is returned, so a later call with this callback takes
        // the cached branch.
        callback.fnJS = fun(message: UmengPushMessage): Unit { callback.invoke(message) }
        callback.fnJS
    }) as (message: UmengPushMessage) -> Unit else null)
}
