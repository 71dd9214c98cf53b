/*
 * Lets Picasso turn a video path into a thumbnail. Requests whose Uri scheme is exactly "video"
 * are accepted, and load returns the first frame read with MediaMetadataRetriever.
 */
package com.selvitro.filtercamera.zoomablerecycler;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Lets Picasso load "video:" + path as a frame of the video at that path.
 */
public class VideoRequestHandler extends RequestHandler {

    public String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME_VIDEO.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // For "video:/a/b.mp4" the Uri path is "/a/b.mp4".
            retriever.setDataSource(data.uri.getPath());
            Bitmap frame = retriever.getFrameAtTime(0); // the first frame
            if (frame == null)
                throw new IOException("No frame in " + data.uri);
            return new Result(frame, Picasso.LoadedFrom.DISK);
        } catch (RuntimeException e) {
            // Runtime errors from the retriever, such as a bad data source, become an IOException,
            // the failure type load declares.
            throw new IOException(e);
        } finally {
            // Runs on every path, including the null-frame throw.
            retriever.release();
        }
    }
}
