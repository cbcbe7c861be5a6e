/*
 * Holds a named list of AudioItem tracks and offers two ways to fill it. PlaylistLoader reads or
 * writes the playlist as one UTF-8 JSON object in app-private storage. PlaylistExpander builds a
 * playlist from parallel string arrays. Both use LoadState, and a CANCELLED set from another
 * thread is checked between chunks or entries. A loader's finish never overwrites that cancel.
 */
package com.prilato.dragonball;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, four metadata fields and its tracks.
 */
public class Playlist
{
    final String id;
    final String name;
    String description;
    String author;
    String artwork;
    String category;
    /**
     * The reference is final, but the list is filled in place by load and by the expander.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes one playlist file in the app's files dir. The state is written from the
     * main thread to cancel, while the worker thread runs load or save.
     */
    static class PlaylistLoader
    {
        enum LoadState
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so that a cancel written on the main thread is seen by the worker's checks.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * When the file that was loaded or saved was written.
         */
        long timestamp;
        /**
         * Set by the one-argument constructor for save, or by a successful load. A failed or
         * cancelled load leaves it unchanged.
         */
        private Playlist playlist;

        PlaylistLoader()
        {
        }

        PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException. A cancel before or during the read leaves
         * nothing loaded.
         */
        void load(Context context, String filename) throws IOException
        {
            // Once the state has left PENDING and RUNNING, later load or save calls return here
            // without touching the file.
            if (!start())
            {
                return;
            }
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled())
                {
                    bytes.write(buffer, 0, count);
                }
                // Returning here leaves playlist and timestamp unchanged and the state CANCELLED.
                if (isCancelled())
                {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                // optString with a null fallback keeps absent fields null. save passes null fields
                // to JSONObject.put, which drops the key, so they come back absent.
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.artwork = json.optString("artwork", null);
                loaded.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++)
                {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.optString("title", null),
                        track.optString("location", null), track.optString("description", null),
                        track.optString("type", null)));
                }
                // timestamp is required. A file without it fails with a JSONException, which is
                // rethrown as an IOException.
                timestamp = json.getLong("timestamp");
                // Assigned only after the whole parse succeeds, so a failure keeps the earlier
                // playlist.
                playlist = loaded;
                finish(LoadState.FINISHED);
            }
            catch (IOException | JSONException e)
            {
                finish(LoadState.FAILED);
                // JSON errors are wrapped in IOException, so callers catch one type. The state is
                // FAILED by now unless a cancel came first.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException
        {
            if (!start())
            {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    tracks.put(new JSONObject().put("title", item.title).put("location", item.location)
                        .put("description", item.description).put("type", item.type));
                }
                // The save time is stored both in the file and in timestamp, so a later load
                // reports when this write happened.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                    .put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("artwork", playlist.artwork).put("category", playlist.category)
                    .put("items", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                finish(LoadState.FINISHED);
            }
            catch (IOException | JSONException e)
            {
                finish(LoadState.FAILED);
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * context is not used. Returns the given or loaded playlist, or null if there is none.
         */
        Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        /**
         * Returns true only while RUNNING, so only a pending loader moves forward. A cancelled or
         * finished one is refused.
         */
        private synchronized boolean start()
        {
            if (state == LoadState.PENDING)
            {
                state = LoadState.RUNNING;
            }
            return state == LoadState.RUNNING;
        }

        /**
         * Example: a cancel during load sets CANCELLED. The later finish(FINISHED) leaves it, so
         * isCancelled stays true.
         */
        private synchronized void finish(LoadState result)
        {
            // A cancel from the main thread is kept.
            if (state == LoadState.RUNNING)
            {
                state = result;
            }
        }
    }

    /**
     * Builds a playlist with one AudioItem per entry of the files, titles, descriptions and track
     * types arrays. cancel() stops it between entries.
     */
    static class PlaylistExpander
    {
        String description;
        String author;
        String artwork;
        String category;
        private final Playlist playlist;
        /**
         * Uses the LoadState values but only moves from PENDING to RUNNING to FINISHED, or to
         * CANCELLED through cancel.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        PlaylistExpander(String id, String name)
        {
            playlist = new Playlist(id, name);
        }

        void cancel()
        {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        boolean isPending()
        {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        boolean isRunning()
        {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (isPending())
            {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // The four arrays are read at the same index, so the other three must be at least as
            // long as files. addTracks can be called again to append more tracks, and a cancel
            // stops it between entries.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                playlist.items.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Returns null once cancelled.
         */
        Playlist build()
        {
            if (isCancelled())
            {
                return null;
            }
            // The metadata fields are copied here, so values set after addTracks still apply. Each
            // call returns the same Playlist instance.
            state = PlaylistLoader.LoadState.FINISHED;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            return playlist;
        }
    }
}
