/*
 * Holds one app-wide page theme in LiveData, starting with no background asset and light mode, so
 * screens can observe it and replace it.
 */
package com.evviren.nyarchives.ui.main.contrarian

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.evviren.nyarchives.R

object ContrarianTheme {
    var currentTheme = MutableLiveData<PageTheme>()

    init {
        currentTheme.value = PageTheme(null, false)
    }

    fun observeTheme(lifeCycleOwner: LifecycleOwner, themeObserver: Observer<PageTheme>){
        currentTheme.observe(lifeCycleOwner, themeObserver)
    }

    fun changeTheme (newTheme: PageTheme){
        currentTheme.value = newTheme
    }

    fun setDefaultTheme(){
        currentTheme.value = PageTheme(null, false)
    }

    fun removeThemeObserver(themeObserver: Observer<PageTheme>){
        currentTheme.removeObserver(themeObserver)
    }

    fun currentColor(): Int {
        // The !! means a null value throws here. Every value set in this object is non-null, so
        // reads after init succeed.
        return if (currentTheme.value?.darkMode!!) R.color.dark_mode_display_color else R.color.black
    }

    fun isDarkMode(): Boolean {
        return currentTheme.value?.darkMode ?: false
    }


}
