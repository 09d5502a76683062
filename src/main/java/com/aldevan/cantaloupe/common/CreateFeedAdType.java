/*
 * Enumerates feed ad event kinds, each pairing an immutable numeric id with a name read through
 * getters; ids run 0 to 5 in declaration order and UNKNOWN uses -1.
 */
package com.aldevan.cantaloupe.common;

public enum CreateFeedAdType {

    ERROR(0,"error"),
    EXPOSURE(1,"exposure"),
    CLICK(2,"click"),
    SKIP(3,"skip"),
    TIMEOVER(4,"timeover"),
    TRANSFER(5, "transferRate"),
    UNKNOWN(-1,"unknow");

    private final int adTypeId;
    private final String adTypeName;

    private CreateFeedAdType(int adTypeId, String adTypeName) {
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
