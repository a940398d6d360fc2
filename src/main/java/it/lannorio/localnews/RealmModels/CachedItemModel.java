/*
 * Realm record for one cache entry: a string key, its string value and the time it was stored,
 * which CacheUtils compares with a time-to-live and replaces per key on each write.
 */
package it.lannorio.localnews.RealmModels;

import java.util.Date;

import io.realm.RealmObject;

public class CachedItemModel extends RealmObject {

    public String key;
    public String value;
    public Date timestamp;

    public CachedItemModel() {
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
