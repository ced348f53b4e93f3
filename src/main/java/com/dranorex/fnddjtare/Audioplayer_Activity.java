/*
 * Lists the app's playlist and shows a track's tags in a dialog. onCreate registers a local
 * receiver for the playlist broadcasts. On a fresh start it asks PlaylistManager to load
 * playlist.json, and a not-loaded reply makes it build the playlist from resource arrays and save
 * it. Tapping a row plays the track, and tapping its info view opens dialog 3 while TrackLoader
 * loads the track. loadMusicTrackData then reads the tags off the main thread and posts one of
 * three runnables, which fill the info fields and open dialog 2. The six info fields and
 * trackInfoShown survive recreation through the saved-state bundle.
 */
package com.dranorex.fnddjtare;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen: loads the app's playlist (or expands it from the app's arrays and saves it), shows
 * its tracks, plays a tapped track and shows the info of a track in dialog 2 after loading it under
 * dialog 3.
 */
public class Audioplayer_Activity extends Activity
{
    static final String PLAYLIST_FILENAME = "playlist.json";

    /**
     * Set to null before each load and read by trackLoadFailed; a null falls back to the generic
     * message.
     */
    String trackLoadError;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoComment = "";
    String infoPath = "";
    /**
     * Set true just before dialog 2 is shown and false when it is dismissed. A true value saved
     * across recreation makes onCreate rebuild the dialog text.
     */
    boolean trackInfoShown;
    /**
     * Only rebuilt by setTrackInfo and never saved itself; it is used whenever dialog 2 is created
     * or prepared.
     */
    private String trackInfoText = "";
    /**
     * Remains null until onCreateDialog(2) first runs, so every use checks for null.
     */
    private AlertDialog infoDialog;
    private SlidingPanel panel;
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any other registered action, loaded or expanded, means a current playlist is ready
            // to list.
            if (PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction()))
                expandPlaylist();
            else
                showTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        panel = findViewById(R.id.panel);
        RecyclerView tracksView = findViewById(R.id.tracks);
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracksView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayout.VERTICAL));
        tracksView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        filter.addAction(PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addAction(PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // On recreation no load is started; showTracks reads whatever playlist PlaylistManager
        // already holds.
        if (savedInstanceState == null)
        {
            startService(PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
            return;
        }
        // The indexes must follow the order written in onSaveInstanceState: title, artist, album,
        // genre, comment, path.
        String[] info = savedInstanceState.getStringArray("trackInfo");
        infoTitle = info[0];
        infoArtist = info[1];
        infoAlbum = info[2];
        infoGenre = info[3];
        infoComment = info[4];
        infoPath = info[5];
        trackInfoShown = savedInstanceState.getBoolean("trackInfoShown");
        if (trackInfoShown)
            setTrackInfo();
        showTracks();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putStringArray("trackInfo", new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath });
        outState.putBoolean("trackInfoShown", trackInfoShown);
    }

    @Override
    protected void onDestroy()
    {
        // This matches the registration in onCreate, so a destroyed activity gets no more
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** The app's playlist from its arrays, on a base playlist named after the app; saved after. */
    private void expandPlaylist()
    {
        // The base playlist takes the package name as its first argument and the app name as its
        // second.
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(getPackageName(), getString(R.string.app_name)).build());
        Intent expand = new Intent(PlaylistManager.EXPAND_ACTION, null, this, PlaylistManager.class);
        expand.putExtra(PlaylistManager.FILES_RES_ID_EXTRA, R.array.playlist_files);
        expand.putExtra(PlaylistManager.TITLES_RES_ID_EXTRA, R.array.playlist_titles);
        expand.putExtra(PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.playlist_descriptions);
        expand.putExtra(PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.playlist_track_types);
        expand.putExtra(PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILENAME);
        // Saving under the same filename lets the next fresh start's load succeed instead of
        // expanding again.
        expand.putExtra(PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
        startService(expand);
    }

    private void showTracks()
    {
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // With a null playlist the list ends up empty and the panel stays visible.
        tracks.clear();
        if (playlist != null)
            tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
        if (!tracks.isEmpty())
            panel.hide();
    }

    private void play(AudioItem item)
    {
        Intent play = new Intent("com.dranorex.fnddjtare.soundboard.action.PLAY", Uri.parse(item.path), this, SoundboardService.class);
        play.putExtra(AudioService.TITLE_EXTRA, item.title);
        startService(play);
    }

    private void showTrackInfo(AudioItem item)
    {
        trackLoadError = null;
        showDialog(3);
        // A success result reaches loadMusicTrackData through the callback; a failure runs
        // trackLoadFailed.
        TrackLoader.load(this, item, new Audioplayer_Activity_TrackLoadCallback(this, item), this::trackLoadFailed);
    }

    private void trackLoadFailed()
    {
        removeDialog(3);
        // For example, if the callback stored no message, trackLoadError is still null from
        // showTrackInfo and the generic string is shown.
        Toast.makeText(this, trackLoadError != null ? trackLoadError : getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the tags of the loaded track off the main thread, then runs the TrackInfoCallback with
     * them (null without tags), the ShowTrackInfoTask for an empty track, or the TrackInfoErrorTask
     * when they can't be read.
     */
    void loadMusicTrackData(AudioItem item, TrackData trackData)
    {
        TrackLoader.EXECUTOR.execute(() ->
        {
            Runnable result;
            // An empty track is not opened with the retriever; the dialog gets only the title and
            // path.
            if (trackData.length == 0)
                result = new Audioplayer_Activity_ShowTrackInfoTask(this, item);
            else
            {
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever())
                {
                    retriever.setDataSource(this, Uri.parse(trackData.path));
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // Metadata is null only when all three tags are missing. With artist present
                    // and album and genre missing, the latter two become empty strings.
                    TrackMetadata metadata = artist == null && album == null && genre == null ? null
                            : new TrackMetadata(blankIfNull(artist), blankIfNull(album), blankIfNull(genre));
                    // The callback is wrapped in a Runnable so that onMetadata, which changes
                    // dialogs and fields, runs on the UI thread.
                    result = () -> new Audioplayer_Activity_TrackInfoCallback(this, item).onMetadata(metadata);
                }
                catch (RuntimeException | IOException e)
                {
                    // Any failure to open or read the source, or to close the retriever, ends in
                    // the toast instead of a dialog.
                    result = new Audioplayer_Activity_TrackInfoErrorTask(this);
                }
            }
            // Every branch assigns result, so exactly one runnable is posted per load.
            runOnUiThread(result);
        });
    }

    private static String blankIfNull(String tag)
    {
        return tag != null ? tag : "";
    }

    void resetTrackInfo()
    {
        infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoPath = "";
    }

    void setTrackInfo()
    {
        trackInfoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
        // Unlike refreshTrackInfo, this updates the dialog even while it is hidden.
        if (infoDialog != null)
            infoDialog.setMessage(trackInfoText);
    }

    void refreshTrackInfo()
    {
        // This only touches a visible dialog, so calling it before the fields change re-shows the
        // old text.
        if (infoDialog != null && infoDialog.isShowing())
            infoDialog.setMessage(trackInfoText);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 3)
        {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading_track_info));
            return loading;
        }
        if (id == 2)
        {
            infoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            // Dismissing clears the flag, so a later recreation does not rebuild the text for a
            // closed dialog.
            infoDialog.setOnDismissListener(dialog -> trackInfoShown = false);
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // onCreateDialog runs once per managed dialog until it is removed, so each showDialog(2)
        // pushes the current text here.
        if (id == 2)
            ((AlertDialog)dialog).setMessage(trackInfoText);
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable
    {
        final TextView title;
        final View info;

        TrackHolder(View view)
        {
            super(view);
            title = view.findViewById(R.id.track_title);
            info = view.findViewById(R.id.track_info);
        }

        @Override
        public boolean isDividerEnabled()
        {
            // Every track row asks for a divider.
            return true;
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
    {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position)
        {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // Listeners are replaced on each bind, so a recycled row acts on the item now at its
            // position.
            holder.itemView.setOnClickListener(view -> play(item));
            holder.info.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount()
        {
            return tracks.size();
        }
    }
}
