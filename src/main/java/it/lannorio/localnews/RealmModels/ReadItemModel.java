/*
 * Realm record of an article the user has read, kept in ReadItem.realm. ReadItemManager.markRead
 * fills it from a NewsItem. loadReadItems selects records whose pubDate is on or after a cutoff to
 * rebuild the list of read links. The same file also holds NotifiedItemModel records.
 */
package it.lannorio.localnews.RealmModels;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

import io.realm.RealmObject;

public class ReadItemModel extends RealmObject {
    /**
     * Set to the read time when the news item has no date, so such items stay inside later
     * cutoffs.
     */
    public Date pubDate;
    public Date readAt;
    public String newsfeed;
    public String link;
    public String title;
    public String image;
    public String section;

    public ReadItemModel() {
    }

    /**
     * Returns null when the file cannot be opened; the managers then skip storage and use only
     * their in-memory link lists.
     */
    public static Realm getReadItemRealm() {
        try {
            return Realm.getInstance(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name("ReadItem.realm").build());
        }
        catch (Exception ex) {
            return null;
        }
    }

    public Date getReadAt() {
        return readAt;
    }

    public String getLink() {
        return link;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public String getImage() {
        return image;
    }

    public String getSection() {
        return section;
    }

    public String getNewsfeed() {
        return newsfeed;
    }

    public void setNewsfeed(String newsfeed) {
        this.newsfeed = newsfeed;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setReadAt(Date readAt) {
        this.readAt = readAt;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }
}
