package it.lannorio.localnews.RealmModels;

import java.util.Date;

import unnamed.NotifiedItemAccessor;
import unnamed.PersistedObject;
import unnamed.ProxyObject;

/**
 * A record of a link already notified. url is the field NotifiedItemManager looks up.
 */
public class NotifiedItemModel extends PersistedObject implements NotifiedItemAccessor {
    public Date date;
    public Date notifiedAt;
    public String url;

    public NotifiedItemModel() {
        // Proxy subclasses initialise their proxy state here. Plain instances skip this step.
        if (this instanceof ProxyObject) {
            ((ProxyObject) this).initializeProxy();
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
