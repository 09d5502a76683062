/*
 * List ad kinds, each with a numeric id and a name. FeedListEngine passes the PRIMEVAL id, 1, to
 * onAdLoad.
 */
package com.aldevan.cantaloupe.common;

/**
 * Feed list ad kinds handed to InfoFlowAdCallBack.onAdLoad. Only PRIMEVAL results are placed in
 * the list.
 */
public enum RecycleAdType {

    PRIMEVAL(1,"primeval"),
    UNKNOWN(-1,"unknow");

    /**
     * Callbacks receive this id; the name is kept alongside it.
     */
    private final int adTypeId;
    private final String adTypeName;

    private RecycleAdType(int adTypeId, String adTypeName) {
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
