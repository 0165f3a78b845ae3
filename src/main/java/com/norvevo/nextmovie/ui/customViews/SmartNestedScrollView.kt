/*
 * A NestedScrollView whose scrolling can be switched off through a public flag, and which measures
 * any child that contains a RecyclerView against its own height. When scrollDisabled is set, both
 * touch interception and touch handling return false, so events go to the children and this view
 * does not scroll. During measuring, the recursive findNestedRecyclerView search decides, child by
 * child, between this capped measuring and normal NestedScrollView measuring.
 */
package com.norvevo.nextmovie.ui.customViews

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import constants.AppConstants

open class SmartNestedScrollView : NestedScrollView {

    /**
     * Set from outside this class; ChatFragment sets it to true in onResume and back to false in
     * onPause.
     */
    var scrollDisabled = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    companion object {
        // Find the first nested RecyclerView anywhere in the tree
        fun findNestedRecyclerView(view: View?): RecyclerView? {
            try {
                if (view is RecyclerView) return view
                if (view is ViewGroup) {
                    for (i in 0 until view.childCount) {
                        val found = findNestedRecyclerView(view.getChildAt(i))
                        if (found != null) return found
                    }
                }
            } catch (e: Exception) {
                Log.i(AppConstants.TAG, "findNestedRecyclerView: ${e.message}")
            }
            return null
        }
    }

    /**
     * final stops subclasses from overriding this method; any exception during measuring is logged
     * at info level and not rethrown.
     */
    final override fun measureChildWithMargins(
        child: View?,
        parentWidthMeasureSpec: Int,
        widthUsed: Int,
        parentHeightMeasureSpec: Int,
        heightUsed: Int
    ) {
        try {
            val nestedRv = findNestedRecyclerView(child)
            if (nestedRv != null) {
                // A child holding a RecyclerView is held to this view's height less its vertical
                // margins, so the RecyclerView scrolls itself
                val lp = child?.layoutParams as MarginLayoutParams
                // Example: a parent height of 2000 with margins of 16 and 24 gives AT_MOST 1960;
                // widthUsed and heightUsed are not applied in this branch.
                val heightSpec = MeasureSpec.makeMeasureSpec(
                    MeasureSpec.getSize(parentHeightMeasureSpec) - lp.topMargin - lp.bottomMargin, MeasureSpec.AT_MOST
                )
                child!!.measure(parentWidthMeasureSpec, heightSpec)
            } else {
                super.measureChildWithMargins(
                    child,
                    parentWidthMeasureSpec,
                    widthUsed,
                    parentHeightMeasureSpec,
                    heightUsed
                )
            }
        } catch (e: Exception) {
            Log.i(AppConstants.TAG, "measureChildWithMargins: ${e.message}")
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning false here leaves events to the children, and returning false in onTouchEvent
        // means this view does not consume them.
        if (scrollDisabled) return false
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (scrollDisabled) return false
        return super.onTouchEvent(ev)
    }
}
