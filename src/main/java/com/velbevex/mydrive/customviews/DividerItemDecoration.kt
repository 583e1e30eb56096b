package com.velbevex.mydrive.customviews

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the given drawable between the rows (or, horizontally, the columns) of a list; none after
 * the last one.
 */
class DividerItemDecoration(context: Context, private val orientation: Int, drawableRes: Int) :
    RecyclerView.ItemDecoration() {

    private val divider: Drawable = ContextCompat.getDrawable(context, drawableRes)!!

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.setEmpty()
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        } else {
            outRect.set(0, 0, divider.intrinsicWidth, 0)
        }
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            if (orientation == LinearLayoutManager.VERTICAL) {
                divider.setBounds(parent.paddingLeft, child.bottom, parent.width - parent.paddingRight, child.bottom + divider.intrinsicHeight)
            } else {
                divider.setBounds(child.right, parent.paddingTop, child.right + divider.intrinsicWidth, parent.height - parent.paddingBottom)
            }
            divider.draw(canvas)
        }
    }
}
