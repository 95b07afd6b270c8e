/*
 * Holds a label resource id and a badge count, and the badge stays zero unless the two-argument
 * constructor sets it.
 */
package de.syvino.ui.navigation;

@SuppressWarnings("UnusedDeclaration")
public class NavigationItem {

    public int labelRes;

    public int badge = 0;

    public NavigationItem(int labelRes) {
        this.labelRes = labelRes;
    }
    public NavigationItem(int labelRes, int badge) {
        this.labelRes = labelRes;
        this.badge = badge;
    }

}
