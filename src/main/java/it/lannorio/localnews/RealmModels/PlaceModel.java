/*
 * Realm record of one saved place, kept in Configuration.realm. PlaceManager writes it from a
 * Place, rebuilds Place objects from it, and deletes it by its name.
 */
package it.lannorio.localnews.RealmModels;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import it.lannorio.localnews.models.Place;

import io.realm.RealmObject;

public class PlaceModel extends RealmObject {

    public String name;
    public String country;
    public String label;
    public float lat;
    public float lon;

    /**
     * Copies all five fields, although getPlaces in PlaceManager rebuilds a Place from name,
     * country, lat and lon only.
     */
    public PlaceModel(Place place){
        setName(place.name);
        setCountry(place.country);
        setLat(place.lat);
        setLon(place.lon);
        setLabel(place.label);
    }

    /**
     * Realm needs a public no-argument constructor to create instances when reading.
     */
    public PlaceModel() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }

    public float getLon() {
        return lon;
    }

    public float getLat() {
        return lat;
    }

    public String getCountry() {
        return country;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a fresh configuration on each call. A schema change deletes the stored places, and
     * any error opening the file gives null.
     */
    public static Realm getConfigRealm() {
        try {
            return Realm.getInstance(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().name("Configuration.realm").build());
        }
        catch (Exception e) {
            return null;
        }
    }
}
