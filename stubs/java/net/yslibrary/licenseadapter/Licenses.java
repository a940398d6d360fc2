// Stand-in for yshrsmz/LicenseAdapter 1.x: builds licence entries (the licence texts are not fetched from GitHub).
package net.yslibrary.licenseadapter;

public final class Licenses {
    private Licenses() {}

    /**
     * Ignores url, which the library keeps for the entry.
     */
    public static LicenseEntry noContent(String name, String author, String url) {
        return new LicenseEntry(name, author);
    }

    public static LicenseEntry fromGitHub(String gitRepo) {
        String[] ownerAndName = gitRepo.split("/", 2);
        return new LicenseEntry(ownerAndName[1], ownerAndName[0]);
    }
}
