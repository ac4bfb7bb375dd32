/*
 * Starts the animator when the view is attached to a window and cancels it when detached.
 */
package com.draronex.app

import android.animation.ValueAnimator
import android.view.View

class MascotAttachListener(private val anim: ValueAnimator) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) { anim.start() }
    override fun onViewDetachedFromWindow(v: View) { anim.cancel() }
}
