/*
 * Enumerates landing kinds for an ad as immutable id and name pairs; DP, H5 and DOWNLOAD use ids 1
 * to 3, and UNKNOWN uses 0.
 */
package com.aldevan.cantaloupe.common;

public enum LandingAdType {

    DP(1,"dp"),
    H5(2,"h5"),
    DOWNLOAD(3,"download"),
    UNKNOWN(0,"unknow");

    private final int adTypeId;
    private final String adTypeName;

    private LandingAdType(int adTypeId, String adTypeName) {
        this.adTypeId = adTypeId;
        this.adTypeName = adTypeName;
    }

    public int getAdTypeId() {
        return adTypeId;
    }

    public String getAdTypeName() {
        return adTypeName;
    }
}
