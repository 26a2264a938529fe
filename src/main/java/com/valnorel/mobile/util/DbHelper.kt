/*
 * Opens the writable database once and keeps a single shared session in dao for the app to read.
 */
package com.valnorel.mobile.util

import android.content.Context

import com.valnorel.mobile.db.DaoMaster
import com.valnorel.mobile.db.DaoSession

import kotlin.properties.Delegates

class DbHelper {

    companion object {

        /**
         * Delegates.notNull throws IllegalStateException if read before initDatabase sets it.
         */
        var dao by Delegates.notNull<DaoSession>()

        fun initDatabase(context: Context) {
            val helper = DaoMaster.DevOpenHelper(context, "duanshuo-db", null)
            val database = helper.writableDatabase
            val daoMaster = DaoMaster(database)
            dao = daoMaster.newSession()
        }
    }

}
