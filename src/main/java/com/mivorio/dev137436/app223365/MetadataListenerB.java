/*
 * Receives stream metadata for one Radio72807 item, fills the screen's track info fields from it,
 * removes dialog 3 and opens dialog 2. With usable metadata, the song title is appended to the
 * item title and a stats block is built from status, listener counts and bitrate. Otherwise only
 * the item's title and description are shown. Artist, album and year are cleared on both paths,
 * and the pending item and task references are dropped.
 */
package com.mivorio.dev137436.app223365;

final class MetadataListenerB
    implements StreamMetadataListener
{
    final Radio72807 radio;
    final AudioItem item;

    MetadataListenerB(Radio72807 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        radio.removeDialog(3);
        radio.pendingItem = null;
        // A null result and an object identical to StreamMetadata.empty() both take the else
        // branch; the check uses ==, not equals.
        if(streammetadata != null && streammetadata != StreamMetadata.empty())
        {
            String s = System.getProperty("line.separator");
            String statusText;
            String currentText;
            String peakText;
            String maxText;
            // Example: item title "Station" and song "Song" give "Station", a blank line, then
            // "Song", because the line separator is appended twice.
            if(streammetadata.getSongTitle().length() > 0)
                radio.trackTitle = (new StringBuilder(String.valueOf(item.getTitle()))).append(s).append(s).append(streammetadata.getSongTitle()).toString();
            else
                radio.trackTitle = item.getTitle();
            // Any nonzero status counts as online.
            if(streammetadata.getStatus() != 0)
                statusText = radio.getString(R.string.metadata_status_online);
            else
                statusText = radio.getString(R.string.metadata_status_offline);
            currentText = radio.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
            });
            peakText = radio.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streammetadata.getPeakListeners())
            });
            maxText = radio.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streammetadata.getMaxListeners())
            });
            radio.trackShoutcast = (new StringBuilder(String.valueOf(statusText))).append(s).append(currentText).append(s).append(peakText).append(s).append(maxText).append(s).append(radio.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streammetadata.getBitrate())
            })).toString();
        } else
        {
            radio.trackTitle = item.getTitle();
            radio.trackShoutcast = "";
        }
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoTask = null;
        radio.showDialog(2);
    }
}
