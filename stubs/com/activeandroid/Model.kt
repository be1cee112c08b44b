// Stand-in for the ActiveAndroid ORM over SQLite: a Model is a row of the table named after its class (made on
// first use), one column per declared field (String or Long).
package com.activeandroid

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.activeandroid.annotation.Column
import java.lang.reflect.Field
import java.lang.reflect.Modifier

object ActiveAndroid {
    private lateinit var database: SQLiteDatabase
    private val tables = HashSet<Class<*>>()

    fun initialize(context: Context) {
        if (::database.isInitialized) database.close()
        database = context.openOrCreateDatabase("activeandroid.db", Context.MODE_PRIVATE, null)
        tables.clear()
    }

    internal fun columns(type: Class<*>): List<Pair<String, Field>> =
            generateSequence(type) { it.superclass }.takeWhile { it != Model::class.java }
                    .flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) }
                    .map { it.isAccessible = true; (it.getAnnotation(Column::class.java)?.name?.ifEmpty { null } ?: it.name) to it }
                    .toList()

    internal fun db(type: Class<*>): SQLiteDatabase {
        if (tables.add(type)) database.execSQL("CREATE TABLE IF NOT EXISTS ${type.simpleName} (Id INTEGER PRIMARY KEY" +
                columns(type).joinToString("") { (name, f) ->
                    ", $name " + (if (f.type == String::class.java) "TEXT" else "INTEGER") +
                            (if (f.getAnnotation(Column::class.java)?.unique == true) " UNIQUE" else "")
                } + ")")
        return database
    }
}

abstract class Model {
    private var rowId = 0L

    /** Inserts the row, or replaces it (same Id, or same value in a unique column). */
    fun save() {
        val values = ContentValues()
        if (rowId > 0) values.put("Id", rowId)
        for ((name, f) in ActiveAndroid.columns(javaClass)) values.put(name, f.get(this)?.toString())
        rowId = ActiveAndroid.db(javaClass).insertWithOnConflict(javaClass.simpleName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    internal fun load(c: Cursor) {
        rowId = c.getLong(c.getColumnIndexOrThrow("Id"))
        for ((name, f) in ActiveAndroid.columns(javaClass)) {
            val i = c.getColumnIndexOrThrow(name)
            f.set(this, if (f.type == String::class.java) c.getString(i) else c.getLong(i))
        }
    }
}
