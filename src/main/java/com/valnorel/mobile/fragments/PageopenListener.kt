/*
 * Callback the category fragment uses to ask its host to open the types page.
 */
package com.valnorel.mobile.fragments

interface PageopenListener {
    fun enterTypespage()
}
