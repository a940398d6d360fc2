package it.lannorio.localnews.Interfaces;

/**
 * Listener for data changes.
 */
public interface DataChangedInterface {
    /**
     * Implementers refresh whatever depends on the changed data.
     */
    void onDataChanged();
}
