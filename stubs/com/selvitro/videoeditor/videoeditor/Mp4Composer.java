/*
 * Stand-in for the video renderer library com.selvitro.videoeditor, which cannot run here: only the
 * members that the app calls. Like the real composer, start() works on a background thread and
 * reports to the listener from there; instead of rendering it copies the source to the destination
 * in chunks, reporting onProgress, then onCompleted, or onFailed on an I/O error. Filters, fill
 * mode, flips, mute and the trim range are not applied.
 */
package com.selvitro.videoeditor.videoeditor;

import com.selvitro.videoeditor.FillMode;
import com.selvitro.videoeditor.filter.GlFilter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Mp4Composer {

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private final FileDescriptor srcFd;
    private final FileDescriptor destFd;
    private Listener listener;

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.srcFd = null;
        this.destFd = null;
    }

    public Mp4Composer(FileDescriptor srcFd, FileDescriptor destFd) {
        this.srcPath = null;
        this.destPath = null;
        this.srcFd = srcFd;
        this.destFd = destFd;
    }

    public Mp4Composer fillMode(FillMode fillMode) {
        return this;
    }

    public Mp4Composer filter(GlFilter filter) {
        return this;
    }

    public Mp4Composer mute(boolean mute) {
        return this;
    }

    public Mp4Composer flipHorizontal(boolean flipHorizontal) {
        return this;
    }

    public Mp4Composer flipVertical(boolean flipVertical) {
        return this;
    }

    public Mp4Composer trim(long trimStartMs, long trimEndMs) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(this::compose, "Mp4Composer").start();
        return this;
    }

    private void compose() {
        try (FileInputStream in = srcPath != null ? new FileInputStream(srcPath) : new FileInputStream(srcFd);
             FileOutputStream out = destPath != null ? new FileOutputStream(destPath) : new FileOutputStream(destFd)) {
            long total = in.getChannel().size();
            long done = 0;
            byte[] chunk = new byte[64 * 1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
                done += read;
                if (listener != null)
                    listener.onProgress(total > 0 ? (double) done / total : 1);
            }
        } catch (IOException e) {
            if (listener != null)
                listener.onFailed(e);
            return;
        }
        if (listener != null)
            listener.onCompleted();
    }
}
