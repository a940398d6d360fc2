package it.lannorio.localnews.DataBase;

import io.realm.Realm;

import it.lannorio.localnews.RealmModels.ReadItemModel;
import it.lannorio.localnews.models.NewsItem;

import java.util.ArrayList;
import java.util.Date;

/**
 * This class manages the read items (feeds that has been read by the user) using a
 * Realm database file.
 */
public class ReadItemManager {
    public static ReadItemManager instance;
    public ArrayList<String> readLinks;
    public Date cutoffDate;

    /**
     * Gets the instance of this class.
     * @return The ReadItemManager instance.
     */
    public static ReadItemManager getInstance() {
        if(instance == null) {
            instance = new ReadItemManager();
        }
        return instance;
    }

    /**
     * Check if a NewsFeed object has already been read.
     * @param newsItem The NewsFeed object to be checked.
     * @return true if the NewsFeed object has been read, false otherwise.
     */
    public boolean isRead(NewsItem newsItem) {
        return isLinkRead(newsItem.link);
    }

    /**
     * Checks if a feed is read using the link.
     * @param link the link of the feed to be checked.
     * @return true if the NewsFeed object has been read, false otherwise.
     */
    public boolean isLinkRead(String link) {
        // Checks only the in-memory list. Before loadReadItems() runs, every link counts as
        // unread.
        return (readLinks != null && readLinks.contains(link));
    }

    /**
     * Marks an item as read.
     * @param newsItem the NewsFeed object to be marked.
     */
    public void markRead(NewsItem newsItem)
    {
        Realm realm = ReadItemModel.getReadItemRealm();

        if(realm != null) {
            ReadItemModel readItem = new ReadItemModel();
            readItem.setTitle(newsItem.title);
            // A missing publish date is stored as the current time, so the cutoff comparison
            // always has a date to work with.
            readItem.setPubDate(newsItem.date == null ? new Date() : newsItem.date);
            readItem.setImage(newsItem.img);
            readItem.setNewsfeed(newsItem.newsfeed);
            readItem.setLink(newsItem.link);
            readItem.setReadAt(new Date());

            realm.beginTransaction();
            realm.copyToRealm(readItem);
            realm.commitTransaction();
            realm.close();
        }

        // The list exists only after loadReadItems(). Before that, the read is kept only in the
        // database.
        if(readLinks != null) {
            readLinks.add(newsItem.link);
        }
    }

    /**
     * Load the read items from the file.
     * @param cutOff the cutoff date for the items to load.
     */
    public void loadReadItems(Date cutOff)
    {
        // Reload only when the new cutoff is earlier, which widens the window. For example, if
        // items were loaded from the 10th, asking from the 12th keeps the wider list and asking
        // from the 8th reloads.
        if(cutoffDate == null || cutoffDate.after(cutOff)) {
            cutoffDate = cutOff;
            // The list is replaced, so links added by markRead() are kept only if the database
            // query below returns them again.
            readLinks = new ArrayList<>();

            Realm realm = ReadItemModel.getReadItemRealm();

            if (realm != null) {
                for (ReadItemModel readItem : realm.where(ReadItemModel.class).greaterThanOrEqualTo("pubDate", cutoffDate).findAll()) {
                    readLinks.add(readItem.getLink());
                }
                realm.close();
            }
        }
    }
}
