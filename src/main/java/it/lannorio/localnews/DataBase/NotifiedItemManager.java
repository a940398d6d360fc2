package it.lannorio.localnews.DataBase;

import io.realm.Realm;

import it.lannorio.localnews.RealmModels.NotifiedItemModel;
import it.lannorio.localnews.RealmModels.ReadItemModel;
import it.lannorio.localnews.models.NewsItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class manages the notified items (feeds that have already been sent in a notification)
 * using a Realm database file.
 */
public class NotifiedItemManager {
    public static NotifiedItemManager instance;
    public ArrayList<String> notifiedLinks;

    /**
     * Gets the instance of this class.
     * @return The NotifiedItemManager instance.
     */
    public static NotifiedItemManager getInstance() {
        // Only construction can throw here. Callers must handle a null result.
        try {
            if (instance == null) {
                instance = new NotifiedItemManager();
            }
            return instance;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Check if a feed has been notified.
     * @param link the link of the feed.
     * @return true if the feed has been notified, false otherwise.
     */
    public boolean isNotified(String link) {
        // isLoggedIn() always returns false, so only the local branch below ever runs.
        if(LoginManager.getInstance().isLoggedIn()) {
            return false;
        }
        else { //local
            Realm realm = ReadItemModel.getReadItemRealm();
            if(realm != null) {
                boolean notified = realm.where(NotifiedItemModel.class).equalTo("url", link).findFirst() != null;
                realm.close();
                return notified;
            }
            else {
                // Fallback used when the Realm file can't be opened. Nothing in this class creates
                // notifiedLinks, so while it is null this answers false.
                return notifiedLinks != null && notifiedLinks.contains(link);
            }
        }
    }

    /**
     * Mark an item as notified.
     * @param newsItem the NewsFeed object to be marked.
     */
    public void markNotified(NewsItem newsItem)
    {
        if(!LoginManager.getInstance().isLoggedIn())
        { //local
            Realm realm = ReadItemModel.getReadItemRealm();
            if(realm != null) {
                NotifiedItemModel notifiedItem = new NotifiedItemModel();
                // A missing publish date is stored as the current time, so the stored date is
                // never null.
                notifiedItem.setDate((newsItem.date == null ? new Date() : newsItem.date));
                notifiedItem.setUrl(newsItem.link);
                notifiedItem.setNotifiedAt(new Date());

                realm.beginTransaction();
                realm.copyToRealm(notifiedItem);
                realm.commitTransaction();
                realm.close();
            }
        }

        // The in-memory list is updated even when the Realm write was skipped, which keeps the
        // fallback in isNotified() in step.
        if(notifiedLinks != null) {
            notifiedLinks.add(newsItem.link);
        }
    }
}
