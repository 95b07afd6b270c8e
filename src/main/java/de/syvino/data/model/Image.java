/*
 * Holds three size variants of one image URL, taken from the first three elements of an array that
 * must have at least three entries.
 */
package de.syvino.data.model;

public class Image {

    public String small;
    public String medium;
    public String big;

    public Image(String[] imageArray) {
        small = imageArray[0];
        medium = imageArray[1];
        big = imageArray[2];
    }
}
