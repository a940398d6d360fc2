package it.lannorio.localnews.DataBase;

import io.realm.Realm;

import it.lannorio.localnews.RealmModels.PlaceModel;
import it.lannorio.localnews.models.Place;

import java.util.ArrayList;

/**
 * This class manages the user places.
 */
public class PlaceManager {
    public static PlaceManager instance;
    public ArrayList<Place> places;

    /**
     * Gets the instance of this object.
     * @return The instance of this object.
     */
    public static PlaceManager getInstance() {
        if(instance == null) {
            instance = new PlaceManager();
        }
        return instance;
    }

    /**
     * Method used to delete a place.
     * @param place the Place object to be deleted.
     */
    public void removePlace(Place place)
    {
        // A null place or an empty name is ignored. The name is the key in both the database and
        // the cached list.
        if(place != null && !place.name.isEmpty()) {
            if (!LoginManager.getInstance().isLoggedIn()) {
                //local
                Realm realm = PlaceModel.getConfigRealm();
                realm.beginTransaction();
                realm.where(PlaceModel.class).equalTo("name", place.name).findAll().deleteAllFromRealm();
                realm.commitTransaction();
            }

            if (places != null) {
                // Only the first cached entry with a matching name is removed, and then the method
                // returns.
                for (int ix = 0; ix < places.size(); ++ix) {
                    if (places.get(ix).name.equals(place.name)) {
                        places.remove(ix);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Method used to get the places of the current application.
     * The places are retrieved from privately stored config file and are cached, at first call they
     * are loaded from the file.
     * @return The list of the places.
     */
    public ArrayList<Place> getPlaces()
    {
        if(!LoginManager.getInstance().isLoggedIn()) {
            // Loaded once, and later calls return the cached list. If the Realm can't be opened,
            // an empty list is cached and never retried.
            if(places == null) {
                Realm realm = PlaceModel.getConfigRealm();
                places = new ArrayList<>();
                if(realm != null) {
                    for(PlaceModel realmPlace : realm.where(PlaceModel.class).findAll()) {
                        places.add(new Place(realmPlace.getName(), realmPlace.getCountry(),
                                realmPlace.getLat(), realmPlace.getLon()));
                    }
                }
            }
        }

        // Since isLoggedIn() always returns false, this is never null.
        return places;
    }

    /**
     * Method used to add a place.
     * @param place The place to add.
     */
    public void addPlace(Place place) {
        if(!LoginManager.getInstance().isLoggedIn()) {
            Realm realm = PlaceModel.getConfigRealm();
            realm.beginTransaction();
            realm.copyToRealm(new PlaceModel(place));
            realm.commitTransaction();
        }

        // Before getPlaces() runs, places is null and the new place goes only to the database. The
        // first load then reads it back from there.
        if(places != null) {
            places.add(place);
        }
    }
}
