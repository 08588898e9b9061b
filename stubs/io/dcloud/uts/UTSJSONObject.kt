/*
 * Stand-in for the UTS runtime of uni-app x, which no registry serves: a JS object handed over by
 * the bridge; the plugin's ...JSONObject classes declare its fields.
 */
package io.dcloud.uts

open class UTSJSONObject : UTSObject()
