/*
 * Streams an HTTP response body into a target file. fetch opens the connection, rejects non-2xx
 * codes and unwanted content types before anything is written, reports the expected length, then
 * copies in 8192-byte reads. It asks the callback whether to stop each time at least bufferSize
 * new bytes have arrived, checks once more for bytes received after the last check, and deletes
 * the file whenever the copy didn't complete, exceptions included.
 */
package com.jalnero.lovebird.ngetik.nekek;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, reporting the progress to a callback
 * that can stop the transfer. A stopped or failed transfer leaves no file.
 */
public class Fetcher {

    public interface Callback {
        /**
         * @return the number of bytes between two calls of shouldStop
         */
        int bufferSize();

        void setTotalBytes(long total);

        /**
         * @param progress bytes fetched so far
         * @return true to stop the transfer
         */
        boolean shouldStop(long progress);
    }

    /**
     * @throws IOException when the request fails, the server answers with
     *                     other than success, the content type is one of
     *                     unacceptableMimeTypes or the file can't be written
     */
    public static void fetch(String fromUri, File target, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, Callback cb) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            // Connect may take up to 15 s, and each read may wait up to 30 s for data.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 pass, while 304 or 404
            // throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type is compared, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so the collection must hold lower-case entries.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 for an unknown length, which is reported as 0.
            cb.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            // The target is opened only after the checks, so a rejected response leaves any
            // existing file untouched.
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long progress = 0;
                long checked = 0;
                boolean stop = false;
                int count;
                while (!stop && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With bufferSize 65536 and full 8192-byte reads, shouldStop is asked after
                    // every 8 reads, at 65536, 131072 bytes and so on.
                    if (progress - checked >= cb.bufferSize()) {
                        checked = progress;
                        stop = cb.shouldStop(progress);
                    }
                }
                // Complete only if the loop reached end of stream and, when bytes arrived after
                // the last check, the callback still doesn't ask to stop; an exception leaves it
                // false.
                complete = !stop && (checked == progress || !cb.shouldStop(progress));
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    // Deleted after both streams are closed, so a stopped or failed copy leaves no
                    // partial file behind.
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
