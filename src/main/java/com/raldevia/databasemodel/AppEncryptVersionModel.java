/*
 * Both fields carry @Expose, so a Gson built with excludeFieldsWithoutExposeAnnotation still fills
 * them.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

/** The server's app and encryption version numbers for one app. */
public class AppEncryptVersionModel {
    @Expose
    public int appVersion;
    @Expose
    public int encryptVersion;
}
