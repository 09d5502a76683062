/*
 * Lists feed ad states and events as id and name pairs with read-only getters; ids 1 to 6 follow
 * declaration order, and UNKNOWN takes 0 rather than a negative id.
 */
package com.aldevan.cantaloupe.common;

public enum FeedAdType {

    NODATA_AD(1,"noDataAd"),
    DATA_AD(2,"getDataAd"),
    EXPOSURE(3,"exposure"),
    CLICK(4,"click"),
    SKIP(5,"skip"),
    TIMEOVER(6,"timeOver"),
    UNKNOWN(0,"unknow");

    private final int adTypeId;
    private final String adTypeName;

    private FeedAdType(int adTypeId, String adTypeName) {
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
