/*
 * Groups the metadata strings shared by Playlist and its builder. copyTo copies every field
 * declared in this class by reflection, so a field added here is carried over without changing
 * copyTo.
 */
package com.vellalix;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * The metadata fields of a playlist, in one place: Playlist and Playlist.PlaylistBuilder both
 * extend this class, and the builder hands them on with copyTo.
 */
public class PlaylistMetadata implements Serializable
{
    public String title, description, version, iconUrl, language, author, artwork, image, info;
    public String baseURL, manualResultsPageURL, resultsPageURL, trackInfoURL;
    public String baseDirectory, audioDirectory, iconDirectory, coverDirectory, thumbnailDirectory;

    final void copyTo(PlaylistMetadata other)
    {
        try
        {
            // Uses this class's declared fields, not the runtime class's, so fields declared in
            // Playlist or the builder are never copied; all of these are public, so get and set
            // need no setAccessible.
            for (Field field : PlaylistMetadata.class.getDeclaredFields())
                field.set(other, field.get(this));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
