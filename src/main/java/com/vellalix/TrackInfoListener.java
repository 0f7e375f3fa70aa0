/*
 * The callback PlayerActivity makes for each long tap; onTrackInfo runs through runOnUiThread
 * after the background read.
 */
package com.vellalix;

/**
 * Told, on the main thread, of the tag read from a track's file: null when it has none.
 */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
