/*
 * Fixed set of ad channels, each pairing a numeric id with a name string; UNKNOWN carries id -1.
 * SplashEngine matches OWN's name against stored channel strings.
 */
package com.aldevan.cantaloupe.common;

public enum AvailableChannels {
    OWN(1,"yk"),
    CSJ(2,"csj"),
    GDT(3,"gdt"),
    LYS(4,"sigmob"),
    UNKNOWN(-1,"unknow");

    private int TypeId;
    private String TypeName;

    private AvailableChannels(int typeId, String typeName) {
        this.TypeId = typeId;
        this.TypeName = typeName;
    }

    public int getTypeId() {
        return TypeId;
    }

    public String getTypeName() {
        return TypeName;
    }
}
