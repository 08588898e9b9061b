/*
 * Success payload for a file export, carrying required errMsg and fileName plus optional
 * destinationURL.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ExportFileToFilesSuccess (
    @JsonNotNull
    open var errMsg:String,
    @JsonNotNull
    open var fileName:String,
    open var destinationURL:String? = null,
) : UTSObject()
