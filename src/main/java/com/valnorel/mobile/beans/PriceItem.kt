/*
 * Immutable price entry pairing item text with an isrec flag; equality covers both.
 */
package com.valnorel.mobile.beans

data class PriceItem (val item:String ,val isrec:Boolean)
