/*
 * Stand-in for the UTS runtime of uni-app x, which no registry serves: a JS array.
 */
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>()
