/*
 * Failure payload for a file export: required errMsg, optional errCode, and canceled defaulting
 * false.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ExportFileToFilesFail (
    @JsonNotNull
    open var errMsg:String,
    open var errCode:Number? = null,
    @JsonNotNull
    open var canceled:Boolean = false,
) : UTSObject()
