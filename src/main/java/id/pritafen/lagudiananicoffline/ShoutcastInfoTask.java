/*
 * Runs as a TrackInfoTask: read is called with the stream URL on the background thread, fetches
 * the server's status page and hands its text to parse, and the resulting PlaylistResult reaches
 * the callback through onPostExecute. Every failure is raised as an IOException, so the base class
 * reports it as an error.
 */
package id.pritafen.lagudiananicoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's /7.html page, given the stream's URL. The page's
 * body holds one line: "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle", where the song title may itself contain commas.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    /**
     * Used for both the connect timeout and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public ShoutcastInfoTask(UrlTrackInfoTask.Callback callback) {
        super(callback);
    }

    @Override
    PlaylistResult read(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(statusPage + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The whole body is read into memory and decoded as UTF-8 before parsing.
            return parse(out.toString("UTF-8"));
        } finally {
            // The connection is released on every path, including the throw for a reply other than
            // 200.
            connection.disconnect();
        }
    }

    /**
     * Parses the page. A page without the seven fields, or with a count that is not a number,
     * throws.
     */
    static PlaylistResult parse(String page) throws IOException {
        String line = page;
        // Takes either a full HTML page or a bare line: text before <body> and after </body> is
        // dropped only when those tags are present, and they are matched case-sensitively.
        int start = line.indexOf("<body>");
        if (start >= 0) {
            line = line.substring(start + "<body>".length());
        }
        int end = line.indexOf("</body>");
        if (end >= 0) {
            line = line.substring(0, end);
        }
        // The limit of 7 keeps commas inside the title, e.g. "5,1,9,100,4,128,Artist, Song" gives
        // six counts and the title "Artist, Song".
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Malformed status line: " + line);
        }
        PlaylistResult result = new PlaylistResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.streamStatus = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Malformed status line: " + line);
        }
        // The title is kept as sent, untrimmed and possibly empty.
        result.songTitle = fields[6];
        return result;
    }
}
