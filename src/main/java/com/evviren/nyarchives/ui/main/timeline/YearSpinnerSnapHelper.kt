/*
 * Changes the snapping of the parent snap helper. When the parent finds no snap view or position,
 * it falls back to the first or last item if one of them is fully visible. The result is then
 * passed through two hooks set by YearSpinner. For layout managers that are not linear,
 * findSnapView returns null and findTargetSnapPosition returns the parent's result unchanged.
 */
package com.evviren.nyarchives.ui.main.timeline

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evviren.nyarchives.ui.main.contrarian.MyLinearSnapHelper

class YearSpinnerSnapHelper : MyLinearSnapHelper()
{
    /**
     * If this hook is left unset, findSnapView returns null for every view, so no settle snap
     * happens.
     */
    var findViewHelper : ((View)->View?)? = null
    /**
     * If the hook returns null, or is unset, the unchanged position is used.
     */
    var snapPositionHelper : ((Int)->Int?)? = null

    override fun findSnapView(layoutManager : RecyclerView.LayoutManager) : View?
    {
        var view = super.findSnapView(layoutManager)
        if (layoutManager !is LinearLayoutManager)
            return null

        if (view == null)
        {
            // When nothing is found, the last child is used if the final item is fully visible;
            // otherwise the first child is used if item 0 is fully visible.
            view = if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1)
                layoutManager.getChildAt(layoutManager.getItemCount() - 1)
            else if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                layoutManager.getChildAt(0)
            else
                view
        }
        return view?.let { this.findViewHelper?.invoke(it) }
    }

    override fun findTargetSnapPosition(layoutManager : RecyclerView.LayoutManager, velocityX : Int, velocityY : Int) : Int
    {
        var pos = super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
        if (layoutManager !is LinearLayoutManager)
            return pos

        if(pos == RecyclerView.NO_POSITION)
        {
            // Falls back to the last fully visible position when it is the final item, or to 0
            // when the first item is fully visible; otherwise NO_POSITION is kept.
            pos = if(layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1)
                layoutManager.findLastCompletelyVisibleItemPosition()
            else if(layoutManager.findFirstCompletelyVisibleItemPosition() == 0)
                0
            else
                pos
        }

        return this.snapPositionHelper?.invoke(pos) ?: pos
    }
}
