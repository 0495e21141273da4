/*
 * Maps the live-consult spinner onto a shared yes/no string: position 1 stores "yes", and every
 * other position, such as 0 or 2, stores "no".
 */
package com.melrelin.hospital.ui

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class LiveConsultSelectionListener(
    private val selectedLiveConsult: Ref.ObjectRef<String>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selectedLiveConsult.element = if (position == 1) "yes" else "no"
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
