/*
 * Widget settings: five required strings and two false-defaulting flags; emptyConfig builds the
 * default, with pureGold "22K" and lang "zh".
 */
package uts.sdk.modules.goldWidget

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class GoldWidgetConfig (
    @JsonNotNull
    open var token:String,
    @JsonNotNull
    open var vipTime:String,
    @JsonNotNull
    open var bookId:String,
    @JsonNotNull
    open var pureGold:String,
    @JsonNotNull
    open var lang:String,
    @JsonNotNull
    open var isEnabled:Boolean = false,
    @JsonNotNull
    open var debugEnabled:Boolean = false,
) : UTSObject()
