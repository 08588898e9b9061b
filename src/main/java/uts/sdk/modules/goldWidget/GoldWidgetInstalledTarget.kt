/*
 * One entry of GoldWidgetState.installedTargets: required kind, optional symbol, requiresBookData
 * defaulting false.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GoldWidgetInstalledTarget (
    @JsonNotNull
    open var kind:String,
    open var symbol:String? = null,
    @JsonNotNull
    open var requiresBookData:Boolean = false,
) : UTSObject()
