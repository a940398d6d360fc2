package it.lannorio.localnews.RealmModels;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.it_lannorio_localnews_RealmModels_ReadItemModelRealmProxyInterface;

/**
 * One read article. link fills the read list in ReadItemManager, and pubDate is checked against
 * its cutoff.
 */
public class ReadItemModel extends RealmObject implements it_lannorio_localnews_RealmModels_ReadItemModelRealmProxyInterface {
    public Date pubDate;
    public Date readAt;
    public String newsfeed;
    public String link;
    public String title;
    public String image;
    public String section;

    public ReadItemModel() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * ReadItem.realm also holds NotifiedItemModel rows. Returns null on any failure, and the
     * managers then fall back to their in-memory lists.
     */
    public static Realm getReadItemRealm() {
        try {
            return Realm.getInstance(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name("ReadItem.realm").build());
        }
        catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Date getReadAt() {
        return readAt;
    }

    @Override
    public String getLink() {
        return link;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    @Override
    public Date getPubDate() {
        return pubDate;
    }

    @Override
    public String getImage() {
        return image;
    }

    @Override
    public String getSection() {
        return section;
    }

    @Override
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

    @Override
    public String getTitle() {
        return title;
    }
}
