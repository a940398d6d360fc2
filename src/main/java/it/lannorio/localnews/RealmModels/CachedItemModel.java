package it.lannorio.localnews.RealmModels;

import java.util.Date;

import io.realm.it_lannorio_localnews_RealmModels_CachedItemModelRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * A cache entry written by CacheUtils. Its timestamp is what the ttl check in getFreshItem()
 * compares against.
 */
public class CachedItemModel extends RealmObject implements it_lannorio_localnews_RealmModels_CachedItemModelRealmProxyInterface {

    public String key;
    public String value;
    public Date timestamp;

    public CachedItemModel() {
        // Proxy subclasses initialise their proxy state here. Plain instances skip this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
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

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }
}
