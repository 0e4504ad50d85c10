/*
 * Receives stream metadata for a Radio72809 item. It closes the progress dialog (id 3) and builds
 * the track-info title and a multi-line stream summary, then opens the info dialog (id 2). The
 * artist, album and year fields are blanked, because stream metadata does not carry them.
 */
package com.mivorio.dev137436.app223365;

final class StreamInfoHandler
implements StreamMetadataListener
{
    final Radio72809 radio;
    final AudioItem item;

    StreamInfoHandler(Radio72809 radio72809, AudioItem audioitem)
    {
        radio = radio72809;
        item = audioitem;
    }

    public final void onMetadata(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        radio.pendingTrackItem = null;
        // The comparison is by reference against StreamMetadata.empty(), so an equal but separate
        // object takes the full branch.
        if (streammetadata == null || streammetadata == StreamMetadata.empty())
        {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        } else
        {
            String s = System.getProperty("line.separator");
            // Example: item "Jazz FM" with song "Blue" gives "Jazz FM", a blank line, then "Blue".
            // An empty song title leaves only the item title.
            if (streammetadata.getSongTitle().length() > 0)
                radio.trackInfoTitle = (item.getTitle() + s + s + streammetadata.getSongTitle());
            else
                radio.trackInfoTitle = item.getTitle();
            // Five lines built from resource strings: online if the status is nonzero (else
            // offline), current and unique listeners, peak listeners, max listeners, and bitrate.
            radio.trackInfoShoutcast = new StringBuilder()
                    .append(streammetadata.getStatus() != 0 ? radio.getString(R.string.metadata_status_online)
                    : radio.getString(R.string.metadata_status_offline)).append(s)
                    .append(radio.getString(R.string.metadata_current_listeners, Integer.valueOf(streammetadata.getCurrentListeners()),
                    Integer.valueOf(streammetadata.getUniqueListeners()))).append(s)
                    .append(radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streammetadata.getPeakListeners()))).append(s)
                    .append(radio.getString(R.string.metadata_max_listeners, Integer.valueOf(streammetadata.getMaxListeners()))).append(s)
                    .append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(streammetadata.getBitrate()))).toString();
        }
        // Stream metadata fills no artist, album or year, so these are cleared to drop values from
        // an earlier item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.currentTask = null;
        radio.showDialog(2);
    }
}
