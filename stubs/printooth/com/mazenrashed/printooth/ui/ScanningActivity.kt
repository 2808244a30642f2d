// Stand-in for the Printooth library: lists the bonded Bluetooth devices; a tap makes that device
// the paired printer and finishes with RESULT_OK, leaving without a choice gives RESULT_CANCELED.
package com.mazenrashed.printooth.ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.mazenrashed.printooth.Printooth

class ScanningActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Printooth.init(this)
        setResult(RESULT_CANCELED)
        val devices = BluetoothAdapter.getDefaultAdapter()?.bondedDevices.orEmpty().toList()
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            devices.map { (it.name ?: "?") + "\n" + it.address })
        list.setOnItemClickListener { _, _, position, _ ->
            Printooth.setPrinter(devices[position].address)
            setResult(RESULT_OK)
            finish()
        }
        setContentView(list)
    }
}
