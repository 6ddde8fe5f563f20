/*
 * Shows the fault alarm list. It inflates a layout holding one ListView, sets the host activity's
 * nav title, and binds a FaultListAdapter whose entries are added in onViewCreated.
 */
package com.fx.fish.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

import com.fx.baselibrary.fragment.BaseFragment
import com.fx.fish.R
import com.fx.fish.adapter.FaultListAdapter

class FaultListFragment : BaseFragment() {

    /**
     * Built from the fragment's context on first access in onViewCreated, so the fragment must be
     * attached at that point.
     */
    val mAdapter by lazy {
        FaultListAdapter(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.fault_list_layout,container,false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        val decorView = activity!!.window.decorView
        decorView.findViewById<TextView>(R.id.navTitle).text = "故障报警"
        this.view!!.findViewById<ListView>(R.id.mListView).adapter = mAdapter
        mAdapter.add("A")
        mAdapter.add("A")
        mAdapter.add("A")
    }

}
