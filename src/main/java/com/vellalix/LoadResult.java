/*
 * An immutable outcome that TrackLoader builds from the TO_PATH extra, or with null after an
 * error.
 */
package com.vellalix;

/**
 * What TrackLoader gives the screen: the track's local file, or null when the load failed.
 */
final class LoadResult
{
    final String path;

    LoadResult(String path)
    {
        this.path = path;
    }
}
