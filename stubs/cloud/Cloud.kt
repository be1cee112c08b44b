// Stand-in for the cloud backend: objects kept by class name as JSON in the app's files dir, each with objectId
// and updatedAt (ms); a save inserts or updates by objectId; queries filter and order for real.
package cloud

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.UUID

object Cloud {
    /** How many of the coming saves fail, as with a lost connection; only a test sets it. */
    var failingSaves = 0

    private fun file(context: Context, className: String) = File(context.filesDir, "cloud_$className.json")

    private fun load(context: Context, className: String): MutableList<JSONObject> {
        val f = file(context, className)
        val all = JSONArray(if (f.exists()) f.readText() else "[]")
        return MutableList(all.length()) { all.getJSONObject(it) }
    }

    /** Returns the objectId, new unless given. */
    fun save(context: Context, className: String, objectId: String?, fields: Map<String, Any?>): String {
        if (failingSaves > 0) {
            failingSaves--
            throw IOException("connection lost")
        }
        val all = load(context, className)
        val id = objectId ?: UUID.randomUUID().toString()
        val obj = all.find { it.optString("objectId") == id } ?: JSONObject().put("objectId", id).also { all.add(it) }
        for ((k, v) in fields) obj.put(k, v)
        obj.put("updatedAt", System.currentTimeMillis())
        file(context, className).writeText(JSONArray(all).toString())
        return id
    }

    class Query(private val context: Context, private val className: String) {
        private val filters = ArrayList<(JSONObject) -> Boolean>()
        private var order: String? = null

        fun greaterThan(field: String, date: Date) = apply { filters.add { it.optLong(field) > date.time } }

        fun orderByDescending(field: String) = apply { order = field }

        fun find(): List<JSONObject> {
            val list = load(context, className).filter { o -> filters.all { it(o) } }
            return order?.let { f -> list.sortedByDescending { it.optLong(f) } } ?: list
        }
    }
}
