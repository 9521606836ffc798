package com.melmeza.function.album.utils;

import android.media.MediaMetadataRetriever;

/**
 * Facts about picked media files.
 */
public class MediaUtils {

    /** Duration of a video or audio file in ms; 0 when it cannot be read. */
    public static long getMediaDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // already released
            }
        }
    }
}
