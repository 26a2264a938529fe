/*
 * Immutable value of image, chapter number, name and author, compared by all four.
 */
package com.valnorel.mobile.beans

data class Hotstory(val storyimg :String ,val chapter:Int ,val storyname :String,val author :String)
