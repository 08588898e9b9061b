/*
 * Stand-in for the UTS runtime of uni-app x, which no registry serves: the base of the plugin's
 * result and option types.
 */
package io.dcloud.uts

open class UTSObject
