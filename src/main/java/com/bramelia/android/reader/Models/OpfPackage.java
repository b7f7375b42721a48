/*
 * Parsed OPF data that EpubBook reads: metadata, spine order, manifest, TOC path, direction,
 * version.
 */
package com.bramelia.android.reader.Models;

import java.util.ArrayList;

public class OpfPackage {

    public OpfMetadata metadata;
    public ArrayList<SpineItem> spine;
    public ArrayList<ManifestItem> manifest;
    public String tocPath;
    public String direction;
    /**
     * Stays -1 when unset, which fails EpubBook's version 3 check for TOC decryption.
     */
    public float version = -1;

}
