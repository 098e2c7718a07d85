/*
 * Plain package-private string fields, set and read by other classes in this package, with no
 * methods of its own.
 */
package com.dordera.yunniunet.store.login;

/**
 * What the update XML says of the newest app version.
 */
public class AppVersionInfo {
    String downloadUrl;
    String version;
    String versionNum;
    String registerScore;
    String adImageUri;
    String mustUpdate;
    String updateNotes;
    String adTitle;
}
