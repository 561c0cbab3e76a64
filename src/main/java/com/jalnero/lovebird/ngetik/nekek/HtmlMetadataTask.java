/*
 * Fetches a SHOUTcast v1 server's 7.html status page for a stream URL on the AsyncTask background
 * thread and parses its seven comma-separated fields into a TrackInfo2. doInBackground stores the
 * URL and a status code in fields, and onPostExecute then hands the listener both, followed by the
 * parsed info or null. A task runs once, so these fields always hold the result of that single
 * run.
 */
package com.jalnero.lovebird.ngetik.nekek;

import android.net.Uri;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a SHOUTcast (v1) live stream, {@code <server>/7.html}, whose body is
 * {@code currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle}.
 * The listener gets the stream URL with a status code, then the info (null on failure).
 */
public class HtmlMetadataTask extends MetadataTask<String, TrackInfo2> {
    /** The page was read and parsed. */
    public static final int STATUS_OK = 0;
    /** The server answered without a status page (HTTP error). */
    public static final int STATUS_NO_PAGE = -1;
    /** The server could not be reached; worth another try later. */
    public static final int STATUS_UNREACHABLE = -2;
    /** The page is not in the 7.html format. */
    public static final int STATUS_BAD_PAGE = -3;

    public interface AudioLoadListener {
        void onTrackInfoLoaded(TrackInfo2 info);

        void onStatus(String url, int code);
    }

    private final AudioLoadListener listener;
    private String url;
    private int status;

    public HtmlMetadataTask(AudioLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        // Kept so that onPostExecute can tell the listener which stream the status belongs to;
        // only the first parameter is used.
        url = params[0];
        String page;
        try {
            Uri stream = Uri.parse(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
            // SHOUTcast servers give the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both timeouts are 10 s; when one runs out an IOException is thrown, and the result
            // is STATUS_UNREACHABLE.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = STATUS_NO_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs on every path, including the early return for a non-200 answer.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            status = STATUS_UNREACHABLE;
            return null;
        }
        // fromHtml removes the page's HTML tags and decodes entities. The limit of 7 keeps commas
        // inside the title, so 12,1,40,500,10,128,Artist - Song, Live gives the title Artist -
        // Song, Live. A page with fewer than seven fields throws ArrayIndexOutOfBoundsException
        // below and is reported as STATUS_BAD_PAGE.
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        try {
            TrackInfo2 info = new TrackInfo2();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            status = STATUS_OK;
            return info;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            status = STATUS_BAD_PAGE;
            return null;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without error.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info) {
        // The status always arrives before the info, so the listener can act on the code first;
        // info is null for every status except STATUS_OK.
        listener.onStatus(url, status);
        listener.onTrackInfoLoaded(info);
    }
}
