/*
 * Card with a header (image and text taken from styleable attributes) and a collapsible container.
 * Children declared inside the card are placed in that container rather than beside the header.
 * Tapping the expand icon toggles the container. The container's animation listener then calls
 * back into createRotateAnimator to turn the icon.
 */
package com.velbevex.mydrive.customviews

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import com.velbevex.mydrive.R
import kotlinx.android.synthetic.main.expandable_card_view.view.*

class ExpandableCardView : LinearLayout {

    // Only receives callbacks once init registers it on containerView.
    private val mContainerViewAnimationListener = ContainerViewAnimationListener(this)

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    fun init(attrs: AttributeSet?) {
        inflate(context, R.layout.expandable_card_view, this)

        // Styleable indices: 0 is the header image, 1 is the header string
        val attributes = context.theme
            .obtainStyledAttributes(attrs, R.styleable.ExpandableCardView, 0, 0)
        val stringResource = attributes.getResourceId(1, 0)
        // Without a header string (0) the header stays empty; setText(0) would throw.
        if (stringResource != 0) headerTextView.setText(stringResource)

        // An id of 0 means the header image attribute was not given.
        val headerImageResource = attributes.getResourceId(0, 0)
        headerImageView.setImageResource(headerImageResource)
        attributes.recycle()

        // Toggling starts the container animation, which triggers the icon rotation through the
        // listener above.
        expandImageView.setOnClickListener { containerView.toggle() }
        containerView.setOnAnimationListener(mContainerViewAnimationListener)
    }

    /**
     * @see LinearLayout.addView
     */
    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // Until init's inflate has added containerView it is not found, so the card's own layout
        // attaches to the card itself; every child added later goes into the container, with the
        // index applying there.
        if (containerView == null) {
            super.addView(child, index, params)
        } else {
            containerView.addView(child, index, params)
        }
    }

    // Linear 250 ms rotation that the caller must start; for example, 0 to 180 turns the icon
    // upside down.
    fun createRotateAnimator(target: View, from: Float, to: Float): ObjectAnimator {
        val animator = ObjectAnimator.ofFloat(target, "rotation", from, to)
        animator.duration = 250
        animator.interpolator = LinearInterpolator()
        return animator
    }

}
