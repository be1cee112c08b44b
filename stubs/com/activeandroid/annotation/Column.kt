// Stand-in for ActiveAndroid's @Column: the field's column name (default: its own); unique replaces on conflict.
package com.activeandroid.annotation

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Column(val name: String = "", val unique: Boolean = false)
