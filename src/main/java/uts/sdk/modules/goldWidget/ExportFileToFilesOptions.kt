/*
 * Typed export options: required sourcePath, optional fileName, and optional callbacks, where
 * complete takes any UTSObject rather than a typed result.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ExportFileToFilesOptions (
    @JsonNotNull
    open var sourcePath:String,
    open var fileName:String? = null,
    open var success:((result:ExportFileToFilesSuccess) -> Unit)? = null,
    open var fail:((result:ExportFileToFilesFail) -> Unit)? = null,
    open var complete:((result:UTSObject) -> Unit)? = null,
) : UTSObject()
