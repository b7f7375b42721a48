/*
 * One OPF meta element: its text plus attributes, which EpubBook scans for rendition settings.
 */
package com.bramelia.android.reader.Models;

import java.util.ArrayList;

public class MetaElement {

    public String value;
    public ArrayList<Attribute> attributes;

    public MetaElement(ArrayList<Attribute> attributes, String value) {
        this.attributes = attributes;
        this.value = value;
    }
}
