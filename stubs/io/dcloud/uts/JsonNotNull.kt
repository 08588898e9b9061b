/*
 * Stand-in for the UTS runtime of uni-app x, which no registry serves: marks a field that is never
 * null when the object is handed to JS.
 */
package io.dcloud.uts

annotation class JsonNotNull
