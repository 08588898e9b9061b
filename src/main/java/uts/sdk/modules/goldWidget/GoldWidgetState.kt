/*
 * State returned by saveConfig and getState, nesting the config and installed targets; emptyState
 * fills it with blanks, false, null and an empty list.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class GoldWidgetState (
    @JsonNotNull
    open var appGroupId:String,
    @JsonNotNull
    open var hasBundledExtension:Boolean = false,
    @JsonNotNull
    open var hasSnapshot:Boolean = false,
    open var snapshotUpdatedAt:Number? = null,
    @JsonNotNull
    open var config:GoldWidgetConfig,
    @JsonNotNull
    open var installedTargets:UTSArray<GoldWidgetInstalledTarget>,
) : UTSObject()
