/*
 * Declares an empty public class ReadItem with no fields or methods.
 */
package it.lannorio.localnews;

public class ReadItem{
}
