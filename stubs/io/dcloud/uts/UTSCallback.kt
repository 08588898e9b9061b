/*
 * Stand-in for the UTS runtime of uni-app x, which no registry serves: a JS function handed over by
 * the bridge. fnJS holds the native function made for it, so one JS function maps to one native one.
 */
package io.dcloud.uts

abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}
