/*
 * Open helper for the greenDAO database. Table creation is left to the generated DaoMaster helper.
 * An upgrade calls createAllTables with ifNotExists set, so tables that are missing get created
 * and existing tables keep their rows.
 */
package com.valnorel.mobile.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.greenrobot.greendao.database.Database

class DBOpenHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?) : DaoMaster.OpenHelper(context, name, factory) {
    override fun onCreate(db: Database?) {
        super.onCreate(db)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only a forward upgrade adds tables; an equal or lower version does nothing here.
        if (newVersion > oldVersion) {
            val daoMaster = DaoMaster(db)
            DaoMaster.createAllTables(daoMaster.database,true)
        }
    }

}
