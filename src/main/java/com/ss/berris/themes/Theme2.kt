/*
 * An ActiveAndroid table row for a theme, built from a cloud ISObject, with null string fields
 * stored as empty strings.
 */
package com.ss.berris.themes

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import indi.shinado.piping.saas.ISObject
import org.json.JSONObject

class Theme2() : Model() {
    @Column(unique = true)
    var sId = ""
    var serverId = ""
    var previewUrl = ""
    var theme = ""
    /**
     * The theme queries in the store, campaign and daily-theme code sort and filter on this column
     * name.
     */
    @Column(name = "lastUpdateTime")
    var updateTime = 0L

    val isValid: Boolean
        get() = sId.isNotEmpty() && runCatching { JSONObject(theme) }.isSuccess

    constructor(o: ISObject) : this() {
        sId = o.objectId
        serverId = o.getString("serverId") ?: ""
        previewUrl = o.getString("previewUrl") ?: ""
        theme = o.getString("theme") ?: ""
        updateTime = o.updatedAt.time
    }
}
