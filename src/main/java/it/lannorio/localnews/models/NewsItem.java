/*
 * Holds one news article, filled from server JSON by Gson in the notification code. toString
 * prints every field except nfname, and it is used for logging.
 */
package it.lannorio.localnews.models;

import java.util.Date;

public class NewsItem {
    public String title;
    public String newsfeed;
    public String link;
    public String mlink;
    public Date date;
    public String img;
    public String nfname;

    /**
     * Gson skips transient fields, so this flag stays false on every object parsed from JSON.
     */
    public transient boolean isRead = false;

    @Override
    public String toString() {
        return "NewsItem{" +
                "title='" + title + '\'' +
                ", newsfeed='" + newsfeed + '\'' +
                ", link='" + link + '\'' +
                ", mlink='" + mlink + '\'' +
                ", date=" + date +
                ", img='" + img + '\'' +
                ", isRead=" + isRead +
                '}';
    }
}
