/*
 * Fetches the status page on the same protocol, host and port as a stream URL and keeps only its
 * body text. That text goes to ShoutcastInfo.parse, and the result reaches the listener in
 * onPostExecute. doInBackground builds the status URL, readPage downloads it and bodyText strips
 * the surrounding markup. Any IOException on that path, including a malformed URL, a timeout or a
 * non-200 answer, yields ShoutcastInfo.empty().
 */
package com.calvilin.masterketawaayam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page (/7.html) of the Shoutcast server of a stream.
 * A page that cannot be loaded or read gives ShoutcastInfo.empty().
 */
public class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * Used for both the connect and the read timeout. A server that stalls for 10 s in either
     * phase ends the fetch with an IOException.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * DOTALL lets .* cross line breaks. The greedy match runs to the last </body> on the page.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            return ShoutcastInfo.parse(bodyText(readPage(statusUrl)));
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        this.listener.onShoutcastInfo(info);
    }

    private static String readPage(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Turning a non-200 status into an IOException routes it through the same catch, so it
            // also ends in ShoutcastInfo.empty().
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // The whole body is buffered before it is decoded as UTF-8, so a multi-byte
                // character split across two reads still decodes correctly.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Sits in the outer finally, so the connection is released even when the status check
            // throws before the stream is opened.
            connection.disconnect();
        }
    }

    // The text between <body> and </body>, or the whole page when it has no body
    private static String bodyText(String page) {
        Matcher matcher = BODY.matcher(page);
        // find() looks for the body anywhere in the page, and group 1 is the text between the
        // tags.
        return matcher.find() ? matcher.group(1) : page;
    }
}
