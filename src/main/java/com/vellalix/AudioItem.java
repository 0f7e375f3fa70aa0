/*
 * Holds one track's four immutable strings. The constructor takes filename first, then title,
 * description and trackType, which differs from the field order.
 */
package com.vellalix;

import java.io.Serializable;

/**
 * One track of a playlist. filename is the track's file or URL.
 */
public class AudioItem implements Serializable
{
    public final String title;
    public final String description;
    public final String filename;
    public final String trackType;

    public AudioItem(String filename, String title, String description, String trackType)
    {
        this.filename = filename;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
