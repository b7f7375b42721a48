/*
 * One OPF manifest entry; EpubBook matches its id against spine idRefs and resolves its href.
 */
package com.bramelia.android.reader.Models;

public class ManifestItem {

    public String properties, id, href;

    public ManifestItem(String href, String id, String mediaType, String properties) {
        this.href = href;
        this.id = id;
        this.properties = properties;
    }
}
