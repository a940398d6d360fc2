/*
 * Plain holder for a named place with country, display label and float coordinates; the
 * four-argument constructor leaves label null.
 */
package it.lannorio.localnews.models;

public class Place {
    public String name;
    public String country;
    public String label;
    public float lat;
    public float lon;

    public Place() {
    }

    public Place(String name, String country, float lat, float lon) {
        this.name = name;
        this.country = country;
        this.lat = lat;
        this.lon = lon;
    }
}
