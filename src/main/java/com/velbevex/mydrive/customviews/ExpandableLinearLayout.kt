/*
 * A container that starts hidden and, on each toggle, animates its height open to its measured
 * content height or closed to zero before hiding. onAnimation blocks toggles while a run is in
 * progress, and isCollapsed picks the direction. Both are updated only in the animation's final
 * frame, and a registered listener is told when each run starts.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.Transformation
import android.widget.LinearLayout
import com.velbevex.mydrive.R

class ExpandableLinearLayout : LinearLayout {
    /**
     * True from the start of expand or collapse until its last frame; while it is set, toggle does
     * nothing.
     */
    private var onAnimation: Boolean = false
    private var mOnAnimationListener: OnAnimationListener? = null
    private var isCollapsed: Boolean = true

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context,
        attrs,
        defStyle) {
        init()
    }

    /**
     * Inflates the layout into this view and hides it, to match isCollapsed starting as true.
     */
    fun init() {
        inflate(context, R.layout.expandable_linearlayout, this)
        visibility = GONE
    }

    fun toggle(){
        if(!onAnimation) {
            if(isCollapsed) expand()
            else collapse()
        }
    }

    private fun expand() {
        onAnimation = true
        // Measures first so the content height is known before the height is forced down to 1
        // pixel, which keeps the first frame almost closed while the view becomes visible.
        measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val targetHeight = measuredHeight

        layoutParams.height = 1
        visibility = View.VISIBLE
        mOnAnimationListener?.onExpandStarted()

        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Height grows with time, e.g. a target of 200 at 0.5 gives 100; the last frame
                // switches to WRAP_CONTENT so later content changes still resize the view.
                layoutParams.height =
                    if (interpolatedTime == 1f)
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    else
                        (targetHeight * interpolatedTime).toInt()
                requestLayout()
                if (interpolatedTime == 1f) {
                    onAnimation = false
                    isCollapsed = false
                }

            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        a.duration = ANIMATION_DURATION
        startAnimation(a)
    }

    private fun collapse() {
        onAnimation = true
        mOnAnimationListener?.onCollapseStarted()
        // Starts from the height of the last layout; each frame gives initialHeight minus its
        // scaled part, e.g. 200 at 0.25 gives 150.
        val initialHeight = measuredHeight

        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // The last frame hides the view instead of setting height 0, so the shrunken
                // height stays; expand sets it to 1 again before its next run.
                if (interpolatedTime == 1f) {
                    visibility = View.GONE
                    onAnimation = false
                    isCollapsed = true
                } else {
                    layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                    requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        a.duration = ANIMATION_DURATION
        a.interpolator = LinearInterpolator()
        startAnimation(a)
    }

    interface OnAnimationListener {
        fun onExpandStarted()
        fun onCollapseStarted()
    }

    fun setOnAnimationListener(listener: OnAnimationListener) {
        mOnAnimationListener = listener
    }

    companion object {
        private const val ANIMATION_DURATION = 250L
    }
}
