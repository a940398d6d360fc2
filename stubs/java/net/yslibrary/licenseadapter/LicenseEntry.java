// Stand-in for yshrsmz/LicenseAdapter 1.x: one library in the licence list.
package net.yslibrary.licenseadapter;

public class LicenseEntry {
    final String name;
    final String author;

    LicenseEntry(String name, String author) {
        this.name = name;
        this.author = author;
    }
}
