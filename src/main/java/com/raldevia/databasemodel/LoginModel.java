/*
 * Filled by Gson from one appInfos entry; every field carries @Expose, so an expose-only Gson
 * reads them all.
 */
package com.raldevia.databasemodel;

import com.google.gson.annotations.Expose;

/** One app that the server lets the logged-in user open, with its content key and IV. */
public class LoginModel {
    @Expose
    public String appGuid;
    @Expose
    public String appName;
    @Expose
    public String key;
    @Expose
    public String iv;
}
