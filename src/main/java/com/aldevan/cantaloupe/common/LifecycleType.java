/*
 * Names five lifecycle stages, each with an id from 1 to 5 in declaration order and a name string
 * equal to the constant's own name; there is no UNKNOWN member.
 */
package com.aldevan.cantaloupe.common;

public enum LifecycleType {

    ON_CREATE(1,"ON_CREATE"),
    ON_RESUME(2,"ON_RESUME"),
    ON_PAUSE(3,"ON_PAUSE"),
    ON_STOP(4,"ON_STOP"),
    ON_DESTROY(5,"ON_DESTROY");

    private int lifeTypeId;
    private String lifeTypeName;

    private LifecycleType(int lifeTypeId, String lifeTypeName) {
        this.lifeTypeId = lifeTypeId;
        this.lifeTypeName = lifeTypeName;
    }

    public int getLifeTypeId() {
        return lifeTypeId;
    }

    public String getLifeTypeName() {
        return lifeTypeName;
    }
}
