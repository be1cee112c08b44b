/*
 * Wraps a cloud query on the Themes collection. SaasQuery chains filters and ordering onto the
 * underlying query. find then runs that query directly and hands back ISObject wrappers or a
 * failure message.
 */
package indi.shinado.piping.saas

import android.content.Context
import cloud.Cloud
import org.json.JSONObject
import java.util.Date

interface IFoundCallback {
    fun found(list: List<ISObject>?)
    fun onFailed(msg: String?)
}

class ISObject(private val json: JSONObject) {
    /**
     * objectId and updatedAt are read in the constructor, so a result missing either throws while
     * find maps it, and the failure reaches onFailed.
     */
    val objectId: String = json.getString("objectId")
    val updatedAt = Date(json.getLong("updatedAt"))

    /**
     * Absent keys and JSON null both give null. Present values come back as strings, so 5 becomes
     * "5".
     */
    fun getString(key: String): String? = if (json.isNull(key)) null else json.optString(key)
}

/** Field "updatedAt" is an object's update time. */
class SaasQuery(private val query: Cloud.Query) {
    fun greaterThan(field: String, date: Date) = apply { query.greaterThan(field, date) }

    fun orderByDescending(field: String) = apply { query.orderByDescending(field) }

    fun find(callback: IFoundCallback) {
        val list = try {
            query.find().map { ISObject(it) }
        } catch (e: Exception) {
            // Returning from the catch means found never runs after a failure, so each find
            // reaches exactly one of the two callbacks.
            return callback.onFailed(e.message)
        }
        callback.found(list)
    }
}

object SaasFactory {
    fun getThemes(context: Context) = SaasQuery(Cloud.Query(context, "Themes"))
}
