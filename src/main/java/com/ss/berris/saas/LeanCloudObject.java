/*
 * Collects key/value fields and a cloud class name, then hands them to Cloud.INSTANCE.save and
 * reports the outcome through an ISucceedCallback; putting a key twice keeps the last value.
 */
package com.ss.berris.saas;

import com.ss.berris.BerrisApp;

import java.util.HashMap;

import cloud.Cloud;
import indi.shinado.piping.saas.ISucceedCallback;

/** With an objectId set, save updates that object of the cloud class {@code name}. */
public class LeanCloudObject {
    private final HashMap<String, Object> fields = new HashMap<>();
    private String name;
    private String objectId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    public void save(ISucceedCallback callback) {
        try {
            // On success the returned id replaces objectId, so the next save passes it back; on an
            // exception objectId keeps its old value, and a null message is reported as the text
            // "null".
            objectId = Cloud.INSTANCE.save(BerrisApp.app, name, objectId, fields);
        } catch (Exception e) {
            callback.onFail(String.valueOf(e.getMessage()));
            return;
        }
        callback.onSucceed(objectId);
    }
}
