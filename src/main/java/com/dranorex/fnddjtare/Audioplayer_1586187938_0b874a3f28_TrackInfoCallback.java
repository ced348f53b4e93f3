/*
 * A metadata callback that fills the activity's track-info fields from an AudioItem plus any
 * returned TrackMetadata, then removes dialog 3 and shows dialog 2. Title and path always come
 * from the item; artist, album and genre come from the metadata, or are blank when it is null; the
 * comment is always blank.
 */
package com.dranorex.fnddjtare;

/*
 * Listener for track info for a play-list item
 */ final class Audioplayer_1586187938_0b874a3f28_TrackInfoCallback
        implements MetadataCallback
{
    Audioplayer_1586187938_0b874a3f28_TrackInfoCallback 
            (Audioplayer_Activity audioplayer,
            AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackinfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.infoTitle = item.title;
        if (trackinfo != null)
        { // TrackData info sent back
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        }
        else
        {
            // A null result blanks the three metadata fields, so values from an earlier track are
            // not shown.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.setTrackInfo();
        // trackInfoShown is set before the dialog is requested.
        outer.trackInfoShown = true;
        // Here refreshTrackInfo runs after setTrackInfo, so it sees the new field values.
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }

    final Audioplayer_Activity outer;
    final AudioItem item;
}
