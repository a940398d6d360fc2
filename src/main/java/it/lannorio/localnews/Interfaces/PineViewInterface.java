package it.lannorio.localnews.Interfaces;

import android.view.Menu;

import java.util.List;

/**
 * Interface for pine views with an action bar menu.
 */
public interface PineViewInterface {
    /**
     * Returns whether the menu was populated, as in the Android options-menu callback.
     */
    boolean createMenu(Menu menu);
    void refresh();
    void clearItems();
    void setItems(List<String> items);
    List<String> getItems();
    String getTitle();
}
