/*
 * Describes a toolbar's look as Android resource ids for background color, title color, title text
 * and title text appearance, and applies them to a Toolbar. The companion factories build presets
 * that differ only in their color resources, and all of them default to the TransparentToolbar
 * text appearance. apply sets the text appearance first, then the title, then the colors. Null
 * color or style fields leave the toolbar's current setting untouched, but a null title clears any
 * existing title.
 */
package com.evviren.nyarchives.ui

import android.content.Context
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.Toolbar

import com.evviren.nyarchives.R

data class ToolbarStyle(
    @ColorRes
    var backgroundColor: Int?,
    @ColorRes
    val tintColor: Int?,
    @StringRes
    val title: Int? = null,
    val isRoot: Boolean = false,
    @StyleRes
    val style: Int? = null
) {
    companion object {
        /**
         * The background is always clear, and only the title color varies, black unless given.
         */
        fun clearToolbarWithTitle(
            @StringRes
            title: Int?,
            isRoot: Boolean = false,
            @StyleRes
            style: Int = R.style.TransparentToolbar,
            @ColorRes
            color: Int = R.color.black
        ): ToolbarStyle {
            return ToolbarStyle(
                backgroundColor = R.color.clear,
                tintColor = color,
                title = title,
                isRoot = isRoot,
                style = style
            )
        }

        fun cabinetColorWithTitle(
            @StringRes
            title: Int?,
            isRoot: Boolean = false,
            @StyleRes
            style: Int = R.style.TransparentToolbar
        ): ToolbarStyle {
            return ToolbarStyle(
                backgroundColor = R.color.acadia,
                tintColor = R.color.settings_item_toolbar_title,
                title = title,
                isRoot = isRoot,
                style = style
            )
        }

        /**
         * This has the same clear background as clearToolbarWithTitle but uses the settings title
         * color, which cannot be overridden here.
         */
        fun hearseTheaterColorWithTitle(
            @StringRes
            title: Int?,
            isRoot: Boolean = false,
            @StyleRes
            style: Int = R.style.TransparentToolbar,
        ): ToolbarStyle {
            return ToolbarStyle(
                backgroundColor = R.color.clear,
                tintColor = R.color.settings_item_toolbar_title,
                title = title,
                isRoot = isRoot,
                style = style
            )
        }
    }

    fun apply(context: Context, toolbar: Toolbar) {
        style?.let {
            toolbar.setTitleTextAppearance(context, it)
        }
        // When the toolbar's layout holds a TextView with id toolbar_title, that view takes the
        // title in place of the Toolbar's own title.
        val titleView = toolbar.findViewById<TextView>(R.id.toolbar_title)
        if (title != null) {
            if (titleView != null) {
                titleView.text = context.resources.getString(title)
            } else {
                toolbar.title = context.resources.getString(title)
            }
        } else if (titleView != null) {
            titleView.text = null
        } else {
            toolbar.title = null
        }
        backgroundColor?.let {
            toolbar.setBackgroundColor(context.resources.getColor(it))
        }
        tintColor?.let {
            toolbar.setTitleTextColor(context.resources.getColor(it))
        }
    }

    /**
     * This tints only the navigation icon and does nothing when the toolbar has none. The color
     * comes from the argument, not from this style's tintColor field.
     */
    fun applyIconTint(context: Context, toolbar: Toolbar, @ColorRes tintColor: Int) {
        toolbar.navigationIcon?.setTint(
            context.resources.getColor(tintColor)
        )
    }
}
