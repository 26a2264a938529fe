/*
 * A single callback telling the view that logging out succeeded.
 */
package com.valnorel.mobile.mvpview

interface ILoginoutView {
    fun onLoginoutSuccess()
}
