/*
 * Shows three fixed price options in a ListView through PriceAdapter. The adapter is created in
 * onCreate and filled in onResume.
 */
package com.valnorel.mobile.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ListView
import com.valnorel.mobile.R
import com.valnorel.mobile.adapters.PriceAdapter
import com.valnorel.mobile.beans.PriceItem

class PriceActivity:AppCompatActivity(){
    var adapter:PriceAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.priceview)
        adapter = PriceAdapter()
        findViewById<ListView>(R.id.pricelist).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // The list is filled only while the adapter is empty, so returning to this screen keeps
        // the current items.
        if (adapter?.count==0){
            var arr =listOf(PriceItem("100",true),
                PriceItem("200",false),
                PriceItem("300",false))
            adapter?.list = arr
            adapter?.notifyDataSetChanged()
        }
    }
}
