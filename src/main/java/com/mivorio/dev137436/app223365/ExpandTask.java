package com.mivorio.dev137436.app223365;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream from the SHOUTcast v1 page http://host:port/7.html of the
 * stream's server, whose body holds "current listeners,status,peak,max,unique listeners,
 * bitrate,song title". Gives StreamMetadata.empty() when the page can't be had or read.
 */
final class ExpandTask extends PlaybackTask<String, StreamMetadata> {
    private final StreamMetadataListener listener;

    ExpandTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            // The server answers the page only to a browser; to anything else it sends the stream.
            HttpURLConnection connection = HttpDownloader.openConnection(page.toString(), null, "Mozilla/5.0 (compatible)", 10000, 10000);
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder body = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    body.append(line);
                }
                // The song title may hold commas: it is all that follows the sixth.
                String[] fields = body.toString().replaceAll("<[^>]*>", "").split(",", 7);
                return new StreamMetadata(Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                        Integer.parseInt(fields[5].trim()), fields[6]);
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
