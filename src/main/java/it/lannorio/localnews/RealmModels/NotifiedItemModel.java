/*
 * Realm record of a news link already sent in a notification: url holds the link, date the item's
 * publication time (or save time if none), notifiedAt when it was recorded.
 */
package it.lannorio.localnews.RealmModels;

import java.util.Date;

import io.realm.RealmObject;

public class NotifiedItemModel extends RealmObject {
    public Date date;
    public Date notifiedAt;
    public String url;

    public NotifiedItemModel() {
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

    public Date getNotifiedAt() {
        return notifiedAt;
    }

    public String getUrl() {
        return url;
    }

    public Date getDate() {
        return date;
    }
}
