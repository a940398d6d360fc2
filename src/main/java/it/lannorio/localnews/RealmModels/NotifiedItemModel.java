package it.lannorio.localnews.RealmModels;

import java.util.Date;

import io.realm.it_lannorio_localnews_RealmModels_NotifiedItemModelRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

/**
 * A record of a link already notified. url is the field NotifiedItemManager looks up.
 */
public class NotifiedItemModel extends RealmObject implements it_lannorio_localnews_RealmModels_NotifiedItemModelRealmProxyInterface {
    public Date date;
    public Date notifiedAt;
    public String url;

    public NotifiedItemModel() {
        // Proxy subclasses initialise their proxy state here. Plain instances skip this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setNotifiedAt(Date notifiedAt) {
        this.notifiedAt = notifiedAt;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Date getNotifiedAt() {
        return notifiedAt;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Date getDate() {
        return date;
    }
}
