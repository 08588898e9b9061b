/*
 * JSON-object export options with untyped callbacks, copied into typed options by
 * exportFileToFilesByJs.
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ExportFileToFilesOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading this before assignment throws.
     */
    lateinit open var sourcePath: String
    open var fileName: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
