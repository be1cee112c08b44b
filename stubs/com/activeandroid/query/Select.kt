// Stand-in for ActiveAndroid's query builder: SELECT over a model's table, where-values bound as parameters.
package com.activeandroid.query

import com.activeandroid.ActiveAndroid
import com.activeandroid.Model

/**
 * Executes raw SQLite with each where-value bound as a string, and builds rows through the model's
 * no-argument constructor.
 */
class Select {
    fun from(type: Class<out Model>) = From(type)
}

class From(private val type: Class<out Model>) {
    private var sql = ""
    private var args = emptyArray<String>()

    fun where(clause: String, vararg args: Any) = apply {
        sql += " WHERE $clause"
        this.args = args.map { it.toString() }.toTypedArray()
    }

    fun orderBy(order: String) = apply { sql += " ORDER BY $order" }

    @Suppress("UNCHECKED_CAST")
    fun <T : Model> execute(): List<T> = ActiveAndroid.db(type).rawQuery("SELECT * FROM ${type.simpleName}$sql", args).use { c ->
        generateSequence { if (c.moveToNext()) type.getDeclaredConstructor().newInstance().apply { load(c) } as T else null }.toList()
    }
}
