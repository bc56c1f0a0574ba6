/*
 * Keeps the contact form's subject items and their label strings as live data.
 */
package com.evviren.nyarchives.ui.main.contact

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

class ContactFormViewModel(application: Application) : AndroidViewModel(application) {

    var arrayList = MutableLiveData<ArrayList<SubjectItem>>()
    var arrayListStrings = MutableLiveData<ArrayList<String>>()

    /**
     * Marks a restricted item so SubjectsAdapter draws it greyed, and leaves other items
     * untouched. The list must already be set.
     */
    fun handleClickedItem(position: Int) {
        if(arrayList.value!![position].disableForNonSubcribers)
            arrayList.value!![position].applyDisabled = true
    }
}
