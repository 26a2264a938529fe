/*
 * Singleton with a shared code, -1 until set; UPDATE_CURREAD_DETIAL can only change inside the
 * object.
 */
package com.valnorel.mobile.beans

object ReadEvent {
  val UPDATE_CURREAD = 0
  var UPDATE_CURREAD_DETIAL = 1
    private set

  var code = -1

}
