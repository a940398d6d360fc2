// Stand-in for the proxy interface Realm generates for CachedItemModel (with the getters the model implements).
package io.realm;

import java.util.Date;

public interface it_lannorio_localnews_RealmModels_CachedItemModelRealmProxyInterface {
    Date getTimestamp();
    String getKey();
    String getValue();
}
