/*
 * Reads the last 128 bytes of a file and, when they begin with "TAG", parses them into string
 * fields at the offsets of the layout described on the class; the title bytes are skipped.
 */
package com.vellalix;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's tag, read from the ID3v1 block at its file's end: "TAG", then title, artist and album
 * in 30 bytes each, year in 4, comment in 30 and the genre's number in 1.
 */
final class TrackInfo
{
    final String artist;
    final String album;
    final String genre;
    final String year;
    final String comment;

    private TrackInfo(byte[] tag)
    {
        // Offset 33 is 3 bytes of "TAG" plus the 30-byte title.
        artist = field(tag, 33, 30);
        album = field(tag, 63, 30);
        // Each offset is the previous field's offset plus its length: 63 + 30 = 93 for the year,
        // then 93 + 4 = 97 for the comment.
        year = field(tag, 93, 4);
        comment = field(tag, 97, 30);
        // Masked with 0xff so a byte above 127 reads as a number from 128 to 255, never negative.
        genre = String.valueOf(tag[127] & 0xff);
    }

    /**
     * Null when the file has no tag; IOException when it can't be read.
     */
    static TrackInfo read(String path) throws IOException
    {
        try (RandomAccessFile file = new RandomAccessFile(path, "r"))
        {
            // A file shorter than 128 bytes can't hold the block, and seeking to a negative offset
            // would throw.
            if (file.length() < 128)
                return null;
            byte[] tag = new byte[128];
            file.seek(file.length() - 128);
            file.readFully(tag);
            // The three marker bytes are compared with ASCII chars; any other start means no tag,
            // so read returns null.
            return tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? new TrackInfo(tag) : null;
        }
    }

    /**
     * A text field ends at its first zero byte; its padding is trimmed.
     */
    private static String field(byte[] tag, int offset, int length)
    {
        int end = offset;
        // Stops at the first zero byte or at the field's end, so a field that fills all its bytes
        // needs no terminator.
        while (end < offset + length && tag[end] != 0)
            end++;
        // ISO-8859-1 maps each byte to one char, so no byte sequence is invalid; a field "Rock"
        // padded with spaces becomes "Rock".
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
