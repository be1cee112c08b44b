// Stands in for the Spotlight library's shapes: a target is marked by a circle.
package com.takusemba.spotlight.shape

interface Shape

class Circle(internal val radius: Float) : Shape
