/*
 * Republishes three style resource ids from R under their own names; each value is an id, not a
 * style object.
 */
package com.bramelia.android;

/**
 * Holds only int constants and no behaviour: each field is the generated R value of the style
 * resource of the same name.
 */
public final class AppStyles {
    public static final int AlertDialogCustom = R.style.AlertDialogCustom;
    /**
     * AlertDialogCustoms is the theme BookActionHandler passes to its remove-book confirmation
     * dialog.
     */
    public static final int AlertDialogCustoms = R.style.AlertDialogCustoms;
    public static final int PopMenu = R.style.PopMenu;
}
