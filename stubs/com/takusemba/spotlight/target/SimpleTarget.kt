// Stands in for the Spotlight library's target: a point, a shape, a title and a description.
package com.takusemba.spotlight.target

import android.app.Activity
import android.graphics.PointF
import android.view.View
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.shape.Shape

class SimpleTarget {
    internal var point = { PointF() }
    internal var radius = 0f
    internal var text = ""

    /** Only stores values: [activity] may be a launcher that is never started. */
    class Builder(activity: Activity) {
        private val target = SimpleTarget()
        private var title: CharSequence = ""

        fun setPoint(view: View) = apply {
            target.point = { IntArray(2).let { view.getLocationOnScreen(it); PointF(it[0] + view.width / 2f, it[1] + view.height / 2f) } }
        }

        fun setPoint(x: Float, y: Float) = apply { target.point = { PointF(x, y) } }

        fun setShape(shape: Shape) = apply { target.radius = (shape as Circle).radius }

        fun setTitle(title: CharSequence) = apply { this.title = title }

        fun setDescription(description: CharSequence) = apply { target.text = "$title\n\n$description" }

        fun build() = target
    }
}
