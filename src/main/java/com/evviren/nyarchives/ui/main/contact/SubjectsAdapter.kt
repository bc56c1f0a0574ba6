/*
 * Spinner adapter for contact subjects. The base adapter holds the label strings, while each
 * drop-down row is sized to 50 dp and styled from the matching SubjectItem. A row is greyed only
 * once a restricted item has been marked disabled.
 */
package com.evviren.nyarchives.ui.main.contact

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import com.evviren.nyarchives.R
import com.evviren.nyarchives.utils.DisplayUtils

open class SubjectsAdapter(context: Context, resource: Int,
                           listStrings: ArrayList<String>,
                           list: ArrayList<SubjectItem>)
    : ArrayAdapter<String>(context,resource,listStrings) {
    var _listStrings = listStrings
    var _list = list

    override fun getDropDownView(position: Int, row: View?, parent: ViewGroup): View {
        val view = row ?: (context!!.getSystemService("layout_inflater") as LayoutInflater).inflate(
                android.R.layout.simple_spinner_dropdown_item, null)
        val tv = view!!.findViewById<View>(android.R.id.text1) as TextView
        val convertedPixelHeight = DisplayUtils.Instance(context).convertDpToPixels(50f)
        view!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, convertedPixelHeight)
        // Both flags must be set, so a restricted item stays normal until a non-subscriber has
        // tried to pick it.
        if(_list!![position].applyDisabled && _list!![position].disableForNonSubcribers) {
            tv.setTextAppearance(context,R.style.ContactFormFieldDisabled)
        }
        else {
            tv.setTextAppearance(context,R.style.ContactFormField)
        }
        tv.text = _list!![position].text
        // The base adapter reuses this view and sets text1 from the strings list, so the two lists
        // must stay aligned by index.
        return super.getDropDownView(position, view, parent)
    }
}
