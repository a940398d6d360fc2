// Stand-in for the proxy interface Realm generates for NotifiedItemModel (with the getters the model implements).
package io.realm;

import java.util.Date;

public interface it_lannorio_localnews_RealmModels_NotifiedItemModelRealmProxyInterface {
    Date getNotifiedAt();
    String getUrl();
    Date getDate();
}
