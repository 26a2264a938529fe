/*
 * STAND-IN for com.umeng.socialize.media.UMWeb of the Umeng share SDK, which no package registry
 * serves. Written from this app's callers only; it is not the vendor's code.
 */
package com.umeng.socialize.media

/**
 * A web page to share. TimerActivity calls the setters as functions (web.setTitle(..)), so they are
 * plain functions over private fields, not Kotlin properties.
 */
class UMWeb(val url: String) {
    private var webTitle: String? = null
    private var webThumb: UMImage? = null
    private var webDescription: String? = null

    fun setTitle(title: String?) {
        webTitle = title
    }

    fun setThumb(thumb: UMImage?) {
        webThumb = thumb
    }

    fun setDescription(description: String?) {
        webDescription = description
    }
}
