/*
 * Outcomes an edit-info screen receives: success, an email rejection, or another failure.
 */
package com.valnorel.mobile.mvpview

interface IEditInfoView {
    fun onSuccess()

    fun onEmailError()

    fun onFailed()
}
