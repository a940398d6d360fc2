// Stand-in for the proxy interface Realm generates for ReadItemModel (with the getters the model implements).
package io.realm;

import java.util.Date;

public interface it_lannorio_localnews_RealmModels_ReadItemModelRealmProxyInterface {
    Date getReadAt();
    String getLink();
    Date getPubDate();
    String getImage();
    String getSection();
    String getNewsfeed();
    String getTitle();
}
