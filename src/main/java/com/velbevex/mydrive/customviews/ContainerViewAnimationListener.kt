/*
 * Rotates the card's expand icon from 0° to 180° when its container starts expanding, and back
 * when it starts collapsing, using the card's rotate animator.
 */
package com.velbevex.mydrive.customviews

import kotlinx.android.synthetic.main.expandable_card_view.view.*

internal class ContainerViewAnimationListener(private val cardView: ExpandableCardView) :
    ExpandableLinearLayout.OnAnimationListener {

    override fun onExpandStarted() {
        cardView.createRotateAnimator(cardView.expandImageView, 0f, 180f).start()
    }

    override fun onCollapseStarted() {
        cardView.createRotateAnimator(cardView.expandImageView, 180f, 0f).start()
    }

}
