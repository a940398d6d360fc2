/*
 * Pairs one article's raw JSON with its server score and the saved place it came from. Its natural
 * order puts higher scores first.
 */
package it.lannorio.localnews.notifications;

import org.json.JSONObject;

public class NewsItemScored implements Comparable<NewsItemScored> {
    public String placeName;
    public int score;
    public JSONObject json;

    public NewsItemScored(String placeName, int score, JSONObject json) {
        this.score = score;
        this.json = json;
        this.placeName = placeName;
    }

    @Override
    public int compareTo(NewsItemScored o) {
        // The negated difference sorts in descending order: with scores 9 and 4 the result is -5,
        // so the item scored 9 comes first.
        return -(this.score - o.score);
    }
}
