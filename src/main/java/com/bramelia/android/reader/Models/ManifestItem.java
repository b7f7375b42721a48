package com.bramelia.android.reader.Models;

/**
 * One OPF manifest entry. Its id is matched against spine idrefs ignoring case.
 */
public class ManifestItem {

    public String mediaType, id, href;

    public ManifestItem(String href, String id, String properties, String mediaType) {
        this.href = href;
        this.id = id;
        this.mediaType = mediaType;
    }
}
