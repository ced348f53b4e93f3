/*
 * Holds one playlist as a read-only value, with two helpers around it. PlaylistBuilder gathers
 * metadata and tracks and copies them into a Playlist. PlaylistStore turns a Playlist into one
 * JSON object in an app-private file and back, using a builder while loading. Both helpers expose
 * volatile flags, so another thread can poll their progress or ask for cancellation, which is
 * checked once per track.
 */
package com.dranorex.fnddjtare;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistStore keeps it in an app-private file and
 * PlaylistBuilder makes one from the app's string arrays.
 */
public class Playlist
{
    final String id;
    final String title;
    final String author;
    final String coverArt;
    final String description;
    final String category;
    final List<AudioItem> tracks;

    private Playlist(String id, String title, String author, String coverArt, String description, String category, List<AudioItem> tracks)
    {
        this.id = id;
        this.title = title;
        this.author = author;
        this.coverArt = coverArt;
        this.description = description;
        this.category = category;
        // The list is wrapped read-only, and build hands in a fresh copy, so later changes to the
        // builder do not show here.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Writes a playlist with the time of saving, and reads one back. Setting cancelMode to CANCEL
     * stops a load or save in progress; the store then reports isCancelled.
     */
    static class PlaylistStore
    {
        enum CancelMode { NONE, CANCEL }

        /**
         * load and save read this before each track. The store never resets it, so after CANCEL
         * every later load or save with tracks stops too, until the caller sets NONE.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /** The time of saving of the loaded file, in milliseconds. */
        long timestamp;
        /**
         * Set by the constructor or by a finished load; a cancelled or failed load leaves the
         * previous value.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean cancelled;
        private volatile boolean failed;

        PlaylistStore()
        {
        }

        PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
        void load(Context context, String filename) throws IOException
        {
            loading = true;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole file is read into memory before parsing; read returns -1 at the end,
                // which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, tracks and timestamp are required: if one is absent, a JSONException is
                // raised and reported as an unreadable IOException. The other fields default to
                // empty strings.
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title"));
                builder.author = json.optString("author");
                builder.coverArt = json.optString("coverArt");
                builder.description = json.optString("description");
                builder.category = json.optString("category");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++)
                {
                    // A cancelled load returns normally with cancelled set and neither timestamp
                    // nor playlist changed, whereas a cancelled save throws.
                    if (cancelMode == CancelMode.CANCEL)
                    {
                        cancelled = true;
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new AudioItem(track.optString("title"), track.optString("path"),
                            track.optString("description"), track.optString("trackType")));
                }
                // Read last, so timestamp and playlist change together.
                timestamp = json.getLong("timestamp");
                playlist = builder.build();
            }
            catch (JSONException e)
            {
                // failed is set only for JSON errors; a missing file raises FileNotFoundException
                // from openFileInput and leaves failed false.
                failed = true;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            finally
            {
                loading = false;
            }
        }

        void save(Context context, String filename) throws IOException
        {
            // save needs a playlist, from the one-argument constructor or an earlier load.
            saving = true;
            // MODE_PRIVATE replaces any existing file when it is opened, before any JSON is built,
            // so a cancelled or failed save leaves it empty.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                // The stored timestamp is the current time; save does not update the timestamp
                // field.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                        .put("coverArt", playlist.coverArt).put("description", playlist.description)
                        .put("category", playlist.category).put("timestamp", System.currentTimeMillis());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                {
                    if (cancelMode == CancelMode.CANCEL)
                    {
                        cancelled = true;
                        throw new InterruptedIOException("Saving " + filename + " was cancelled");
                    }
                    tracks.put(new JSONObject().put("title", item.title).put("path", item.path)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                // The whole document is written in one call, once every track is added.
                out.write(json.put("tracks", tracks).toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                failed = true;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            finally
            {
                saving = false;
            }
        }

        /** The playlist that was loaded, or the one given to save. */
        Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        boolean isLoading() { return loading; }
        boolean isSaving() { return saving; }
        boolean isCancelled() { return cancelled; }
        boolean isFailed() { return failed; }
    }

    /**
     * Makes a playlist with the given id and title, the four metadata fields and one track per
     * entry of the four arrays. Pending until build runs, running while it does.
     */
    static class PlaylistBuilder
    {
        private final String id;
        private final String title;
        String author = "";
        String coverArt = "";
        String description = "";
        String category = "";
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean built;

        PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of files, taking the entry at the same index from each array,
         * so the other three arrays must be at least as long as files. Cancelling stops before the
         * next track, and the tracks added so far stay.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            running = false;
            return this;
        }

        /** Null once cancelled. */
        Playlist build()
        {
            built = true;
            // built is set even when cancelled, so isPending turns false either way.
            return cancelled ? null : new Playlist(id, title, author, coverArt, description, category, new ArrayList<>(tracks));
        }

        boolean isRunning() { return running; }
        /**
         * Example: a new builder is pending; during addTracks it is running; after build or cancel
         * it is neither.
         */
        boolean isPending() { return !built && !running && !cancelled; }
        boolean isCancelled() { return cancelled; }
        void cancel() { cancelled = true; }
    }
}
