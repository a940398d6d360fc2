// Stand-in for the proxy interface Realm generates for PlaceModel (with the getters the model implements).
package io.realm;

public interface it_lannorio_localnews_RealmModels_PlaceModelRealmProxyInterface {
    float getLon();
    float getLat();
    String getCountry();
    String getLabel();
    String getName();
}
