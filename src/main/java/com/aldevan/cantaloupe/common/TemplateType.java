/*
 * Enumerates seven picture layout templates plus UNKNOWN, each holding an immutable id and a short
 * name string. Layout ids run 1 to 7 in declaration order, UNKNOWN takes 0, and the two getters
 * return both values unchanged.
 */
package com.aldevan.cantaloupe.common;

public enum TemplateType {

    PICTURE_TOP(1,"picTop"),
    PICTURE_BOTTOM(2,"picBottom"),
    PICTURE_LEFT(3,"picLeft"),
    PICTURE_RIGHT(4,"picRight"),
    PICTURE_TEXT_DOUBLE(5,"picTextDouble"),
    PICTURE_VERTICAL(6,"picVertical"),
    PICTURE_HORIZONTAL(7,"picHorizontal"),
    UNKNOWN(0,"unknow");

    private final int templateTypeId;
    private final String templateTypeName;

    private TemplateType(int templateTypeId, String templateTypeName) {
        this.templateTypeId = templateTypeId;
        this.templateTypeName = templateTypeName;
    }

    public int getTemplateTypeId() {
        return templateTypeId;
    }

    public String getTemplateTypeName() {
        return templateTypeName;
    }
}
