/*
 * Holds int constants that name attribute resources, each one greater than the constant before it.
 * The class is final and has no methods, so callers only read these fields.
 */
package com.bramelia.android;

public final class AttrIds {
    /**
     * The catagories constants come in pairs for each suffix: a plain name and an ids name. The en
     * group has inter, kids and police variants in both forms, but catagories_ids_my has only a
     * police variant beside it.
     */
    public static final int catagories_en = 2130903040;
    public static final int catagories_en_inter = 2130903041;
    public static final int catagories_en_kids = 2130903042;
    public static final int catagories_en_police = 2130903043;
    public static final int catagories_ids_en = 2130903044;
    public static final int catagories_ids_en_inter = 2130903045;
    public static final int catagories_ids_en_kids = 2130903046;
    public static final int catagories_ids_en_police = 2130903047;
    public static final int catagories_ids_my = 2130903048;
    public static final int catagories_ids_my_police = 2130903049;
    public static final int catagories_my = 2130903050;
    public static final int catagories_my_inter = 2130903051;
    public static final int catagories_my_kids = 2130903052;
    public static final int catagories_my_police = 2130903053;
    /**
     * fontAlign and fontFace continue the same numbering directly after the catagories group.
     */
    public static final int fontAlign = 2130903054;
    public static final int fontFace = 2130903055;
}
