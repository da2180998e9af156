/*
 * Bridges calls from the Capacitor web layer to a Media3 MediaController connected to
 * WelnorioMusicForegroundService, and reports player state back as plugin events. Queue-changing
 * calls first send their track JSON through WelnorioPlaybackResolver on one background thread.
 * They turn the result into MediaItems, then move to the main thread to act on the controller. A
 * shared generation counter makes a request reject instead of applying if a newer playQueue,
 * setQueue, stop or destroy came after it. Other commands go straight through withController,
 * which creates or reuses one controller future, and playerListener turns player events into
 * trackChanged, stateChanged and error notifications.
 */
package me.welnorio.app;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import me.welnorio.app.musiccache.WelnorioPlaybackResolver;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "WelnorioMusicPlayer")
public class WelnorioMusicPlayerPlugin extends Plugin {
    private static final String TAG = "WelnorioMusicPlayer";
    /**
     * Bundle keys for MediaMetadata extras, set per item by parseMediaItems. The package-private
     * ones can also be read by other classes in this package.
     */
    static final String META_AUDIO_URL = "welnorioAudioUrl";
    private static final String META_DURATION_MS = "welnorioDurationMs";
    static final String META_AI_SKIP_TAIL_MS = "welnorioAiSkipTailMs";
    static final String META_ARTWORK_URL = "welnorioArtworkUrl";
    static final String META_ARTWORK_FALLBACK_URL = "welnorioArtworkFallbackUrl";
    /**
     * Repeat-mode strings exchanged with JavaScript. Shuffle is stored on the player as shuffle
     * enabled plus REPEAT_MODE_ALL, so a mode of "off" never reaches the player.
     */
    private static final String REPEAT_ALL = "all";
    private static final String REPEAT_ONE = "one";
    private static final String REPEAT_SHUFFLE = "shuffle";

    /**
     * ensureController and every controller call run through this main-looper handler or the main
     * executor, so the controller is built and used on a single thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs track resolution off the main thread, one request at a time in submission order.
     */
    private final ExecutorService resolverExecutor = Executors.newSingleThreadExecutor();
    private final WelnorioPlaybackResolver playbackResolver = new WelnorioPlaybackResolver();
    /**
     * withResolvedItems takes a new value for each playQueue or setQueue, and stop and destroy
     * also bump it. Work holding an older value rejects, so a slow resolution cannot overwrite a
     * newer queue.
     */
    private final AtomicLong playbackCommandGeneration = new AtomicLong();
    /**
     * The connected controller that currently carries playerListener. It is null before the first
     * connection completes and after a disconnect.
     */
    private MediaController controller;
    /**
     * One connection attempt shared by all callers. It is cleared on disconnect or failed
     * connection so the next command reconnects.
     */
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Set in handleOnDestroy and checked before posted commands and events run.
     */
    private boolean destroyed;

    /**
     * onEvents fires once per batch of player changes. A track transition emits trackChanged first
     * and then stateChanged, so listeners get two events for it.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            if (events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)) {
                emitState("trackChanged");
            }
            emitState("stateChanged");
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // controller may be null here; buildState then returns the empty default state, with
            // the message added on top.
            JSObject data = buildState(controller);
            data.put("message", "原生播放器播放失败");
            notifyListeners("error", data);
        }
    };

    @Override
    public void load() {
        super.load();
        destroyed = false;
        // Starts connecting as soon as the plugin loads, so the first command can reuse the same
        // future instead of starting the connection itself.
        mainHandler.post(this::ensureController);
    }

    @PluginMethod
    public void playQueue(PluginCall call) {
        withResolvedItems(call, (mediaController, items) -> {
            if (items.isEmpty()) {
                call.reject("播放队列为空");
                return;
            }
            JSObject data = call.getData();
            int startIndex = clampIndex(data.optInt("startIndex", 0), items.size());
            applyRepeatMode(mediaController, call.getString("repeatMode", REPEAT_ALL));
            mediaController.setMediaItems(items, startIndex, 0L);
            mediaController.prepare();
            mediaController.play();
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void setQueue(PluginCall call) {
        withResolvedItems(call, (mediaController, items) -> {
            if (items.isEmpty()) {
                mediaController.stop();
                mediaController.clearMediaItems();
                call.resolve(buildState(mediaController));
                return;
            }
            JSObject data = call.getData();
            int queueIndex = clampIndex(data.optInt("queueIndex", mediaController.getCurrentMediaItemIndex()), items.size());
            boolean restart = data.optBoolean("restart", false);
            applyRepeatMode(mediaController, call.getString("repeatMode", currentRepeatMode(mediaController)));

            // restart forces a full replacement from position 0 and starts playing.
            if (restart) {
                mediaController.setMediaItems(items, queueIndex, 0L);
                mediaController.prepare();
                mediaController.play();
            } else if (hasSamePlayableQueue(mediaController, items)) {
                int currentIndex = mediaController.getCurrentMediaItemIndex();
                for (int i = 0; i < items.size(); i++) {
                    MediaItem existing = mediaController.getMediaItemAt(i);
                    MediaItem refreshed = i == currentIndex
                        ? preserveHydratedArtwork(existing, items.get(i))
                        : items.get(i);
                    // The equals check skips replaceMediaItem for items that did not change.
                    if (!existing.equals(refreshed)) mediaController.replaceMediaItem(i, refreshed);
                }
            } else {
                // A different queue: it is replaced, but the position is kept when the item at
                // queueIndex is the same track as the one now loaded. Playback resumes only if the
                // player was set to play before.
                boolean shouldPlay = mediaController.getPlayWhenReady();
                long startPositionMs = 0L;
                if (isSamePlayable(mediaController.getCurrentMediaItem(), items.get(queueIndex))) {
                    startPositionMs = Math.max(0L, mediaController.getCurrentPosition());
                }
                mediaController.setMediaItems(items, queueIndex, startPositionMs);
                mediaController.prepare();
                if (shouldPlay) mediaController.play();
            }
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void setRepeatMode(PluginCall call) {
        withController(call, mediaController -> {
            applyRepeatMode(mediaController, call.getString("repeatMode", REPEAT_ALL));
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        withController(call, mediaController -> {
            mediaController.pause();
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void resume(PluginCall call) {
        withController(call, mediaController -> {
            if (mediaController.getMediaItemCount() > 0) {
                // play alone does not load media from the idle state, such as after stop or an
                // error, so prepare is called first. An empty queue does nothing and just reports
                // state.
                if (mediaController.getPlaybackState() == Player.STATE_IDLE) mediaController.prepare();
                mediaController.play();
            }
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void seek(PluginCall call) {
        withController(call, mediaController -> {
            // A negative position becomes 0. The seek is within the current item.
            mediaController.seekTo(Math.max(0L, call.getData().optLong("positionMs", 0L)));
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void next(PluginCall call) {
        withController(call, mediaController -> {
            seekRelative(mediaController, 1);
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void prev(PluginCall call) {
        withController(call, mediaController -> {
            seekRelative(mediaController, -1);
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Bumped before the command is posted, so resolutions still in flight reject even if they
        // finish before this runs.
        playbackCommandGeneration.incrementAndGet();
        withController(call, mediaController -> {
            mediaController.stop();
            mediaController.clearMediaItems();
            playbackResolver.clear();
            call.resolve(buildState(mediaController));
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        withController(call, mediaController -> call.resolve(buildState(mediaController)));
    }

    @PluginMethod
    public void setAudioEffectPreset(PluginCall call) {
        withController(call, mediaController -> {
            Bundle args = new Bundle();
            args.putString(WelnorioMusicForegroundService.ARG_PRESET, WelnorioMusicAudioEffects.normalizePreset(call.getString("preset", "off")));
            args.putDouble(WelnorioMusicForegroundService.ARG_INTENSITY, call.getDouble("intensity", 1d));
            resolveAudioEffectCommand(call, mediaController.sendCustomCommand(
                new SessionCommand(WelnorioMusicForegroundService.COMMAND_SET_AUDIO_EFFECT, Bundle.EMPTY), args));
        });
    }

    @PluginMethod
    public void getAudioEffectPreset(PluginCall call) {
        withController(call, mediaController -> resolveAudioEffectCommand(call, mediaController.sendCustomCommand(
            new SessionCommand(WelnorioMusicForegroundService.COMMAND_GET_AUDIO_EFFECT, Bundle.EMPTY), Bundle.EMPTY)));
    }

    @PluginMethod
    public void getAudioCacheStats(PluginCall call) {
        withController(call, mediaController -> resolveAudioCacheCommand(call, mediaController.sendCustomCommand(
            new SessionCommand(WelnorioMusicForegroundService.COMMAND_GET_AUDIO_CACHE_STATS, Bundle.EMPTY), Bundle.EMPTY), true));
    }

    @PluginMethod
    public void clearAudioCache(PluginCall call) {
        withController(call, mediaController -> resolveAudioCacheCommand(call, mediaController.sendCustomCommand(
            new SessionCommand(WelnorioMusicForegroundService.COMMAND_CLEAR_AUDIO_CACHE, Bundle.EMPTY), Bundle.EMPTY), false));
    }

    /**
     * The listener runs on the main executor once the session replies. A non-success result code
     * or any exception rejects. With includeStats false, as for clearAudioCache, a successful call
     * resolves with an empty object.
     */
    private void resolveAudioCacheCommand(PluginCall call, ListenableFuture<SessionResult> future, boolean includeStats) {
        future.addListener(() -> {
            try {
                SessionResult result = future.get();
                if (result.resultCode != SessionResult.RESULT_SUCCESS) {
                    call.reject("原生音乐缓存命令执行失败");
                    return;
                }
                JSObject data = new JSObject();
                if (includeStats) {
                    data.put("readEnabled", result.extras.getBoolean("readEnabled", false));
                    data.put("writeEnabled", result.extras.getBoolean("writeEnabled", false));
                    data.put("writeRolloutPercent", result.extras.getInt("writeRolloutPercent", 0));
                    data.put("capacityBytes", result.extras.getLong("capacityBytes", 0L));
                    data.put("encryptedBytes", result.extras.getLong("encryptedBytes", 0L));
                    data.put("readyChunks", result.extras.getInt("readyChunks", 0));
                }
                call.resolve(data);
            } catch (Exception error) {
                Log.w(TAG, "audio cache command failed");
                call.reject("原生音乐缓存命令执行失败");
            }
        }, mainExecutor());
    }

    private void resolveAudioEffectCommand(PluginCall call, ListenableFuture<SessionResult> future) {
        future.addListener(() -> {
            try {
                SessionResult result = future.get();
                if (result.resultCode != SessionResult.RESULT_SUCCESS) {
                    call.reject("原生音效命令执行失败");
                    return;
                }
                call.resolve(buildAudioEffectState(result.extras));
            } catch (Exception error) {
                Log.w(TAG, "audio effect command failed", error);
                call.reject("原生音效命令执行失败");
            }
        }, mainExecutor());
    }

    /**
     * Keys missing from the reply fall back to an inactive default: preset "off", intensity 1, not
     * available, not enabled, session id 0.
     */
    private JSObject buildAudioEffectState(Bundle extras) {
        JSObject data = new JSObject();
        data.put("preset", extras.getString("preset", "off"));
        data.put("intensity", extras.getDouble("intensity", 1d));
        data.put("available", extras.getBoolean("available", false));
        data.put("enabled", extras.getBoolean("enabled", false));
        data.put("audioSessionId", extras.getInt("audioSessionId", 0));
        data.put("message", extras.getString("message", ""));
        return data;
    }

    /**
     * Entries that are not objects, or that have a blank audioUrl, are skipped, so the result can
     * be shorter than tracks. mediaId falls back to the audio URL, and a blank title gets a
     * placeholder.
     */
    private List<MediaItem> parseMediaItems(JSONArray tracks) {
        List<MediaItem> items = new ArrayList<>();
        if (tracks == null) return items;
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track == null) continue;
            String audioUrl = track.optString("audioUrl", "").trim();
            if (audioUrl.isEmpty()) continue;
            String id = track.optString("id", "").trim();
            String title = track.optString("title", "").trim();
            String artist = track.optString("artist", "").trim();
            String artworkUrl = track.optString("artworkUrl", "").trim();
            String artworkFallbackUrl = track.optString("artworkFallbackUrl", "").trim();
            JSONObject encryption = track.optJSONObject("_nativeCache");
            long durationMs = Math.max(0L, track.optLong("durationMs", 0L));
            // An explicit aiSkipTailSeconds wins; otherwise aiFileMarked gives 5 seconds and
            // anything else gives 0. For example, 2.5 rounds to 2500 ms, and a negative value is
            // clamped to 0 ms.
            double aiSkipTailSeconds = track.has("aiSkipTailSeconds") && !track.isNull("aiSkipTailSeconds")
                ? track.optDouble("aiSkipTailSeconds", 0d)
                : (track.optBoolean("aiFileMarked", false) ? 5d : 0d);
            long aiSkipTailMs = Math.max(0L, Math.round(aiSkipTailSeconds * 1000d));

            // The raw URLs and duration are kept in extras. buildState, isSamePlayable and
            // sameArtworkSources read them back from there instead of from the item's other
            // fields.
            Bundle extras = new Bundle();
            extras.putString(META_AUDIO_URL, audioUrl);
            extras.putLong(META_DURATION_MS, durationMs);
            extras.putLong(META_AI_SKIP_TAIL_MS, aiSkipTailMs);
            extras.putString(META_ARTWORK_URL, artworkUrl);
            extras.putString(META_ARTWORK_FALLBACK_URL, artworkFallbackUrl);
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(title.isEmpty() ? "WELNORIO 音乐" : title)
                .setExtras(extras);
            if (!artist.isEmpty()) metadata.setArtist(artist);
            if (!artworkUrl.isEmpty()) metadata.setArtworkUri(Uri.parse(artworkUrl));
            MediaItem.Builder item = new MediaItem.Builder()
                .setMediaId(id.isEmpty() ? audioUrl : id)
                .setUri(audioUrl)
                .setMediaMetadata(metadata.build());
            // Only the "encrypted_stream" policy sets a custom cache key, which is the whole
            // _nativeCache object serialized as JSON. Other policies leave the key unset.
            if (encryption != null && "encrypted_stream".equals(encryption.optString("policy"))) {
                item.setCustomCacheKey(encryption.toString());
            }
            items.add(item.build());
        }
        return items;
    }

    /**
     * Any value other than "one" or "shuffle" becomes "all". "one" also turns shuffle off, because
     * shuffle is enabled only for "shuffle".
     */
    private void applyRepeatMode(MediaController mediaController, String repeatMode) {
        String mode = normalizeRepeatMode(repeatMode);
        mediaController.setShuffleModeEnabled(REPEAT_SHUFFLE.equals(mode));
        mediaController.setRepeatMode(REPEAT_ONE.equals(mode) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_ALL);
    }

    private String currentRepeatMode(MediaController mediaController) {
        // Shuffle is checked first, so a player that has both shuffle and repeat-one set reports
        // "shuffle".
        if (mediaController.getShuffleModeEnabled()) return REPEAT_SHUFFLE;
        return mediaController.getRepeatMode() == Player.REPEAT_MODE_ONE ? REPEAT_ONE : REPEAT_ALL;
    }

    private String normalizeRepeatMode(String repeatMode) {
        if (REPEAT_ONE.equals(repeatMode) || REPEAT_SHUFFLE.equals(repeatMode)) return repeatMode;
        return REPEAT_ALL;
    }

    /**
     * In shuffle mode the player's own shuffled order picks the neighbour. Otherwise the index
     * wraps by hand: with 4 items, prev from index 0 gives (0 - 1 + 4) % 4 = 3, and next from 3
     * gives 0. Either way it then plays, preparing first if idle.
     */
    private void seekRelative(MediaController mediaController, int direction) {
        int count = mediaController.getMediaItemCount();
        if (count <= 0) return;
        if (mediaController.getShuffleModeEnabled()) {
            if (direction > 0) mediaController.seekToNextMediaItem();
            else mediaController.seekToPreviousMediaItem();
        } else {
            // Clamps a negative index to 0 before the modulo.
            int index = Math.max(0, mediaController.getCurrentMediaItemIndex());
            mediaController.seekTo((index + direction + count) % count, 0L);
        }
        if (mediaController.getPlaybackState() == Player.STATE_IDLE) mediaController.prepare();
        mediaController.play();
    }

    /**
     * True only for equal length with each position the same track, so a reorder or resize counts
     * as a different queue.
     */
    private boolean hasSamePlayableQueue(MediaController mediaController, List<MediaItem> items) {
        if (mediaController.getMediaItemCount() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!isSamePlayable(mediaController.getMediaItemAt(i), items.get(i))) return false;
        }
        return true;
    }

    /**
     * A non-empty matching mediaId decides it. Otherwise the audio URLs stored in extras are
     * compared, and missing extras compare as "".
     */
    private boolean isSamePlayable(MediaItem a, MediaItem b) {
        if (a == null || b == null) return false;
        if (!TextUtils.isEmpty(a.mediaId) && a.mediaId.equals(b.mediaId)) return true;
        return audioUrl(a).equals(audioUrl(b));
    }

    /**
     * Copies artwork bytes from current into next only when current has bytes, next has none, and
     * both artwork URLs are unchanged. In every other case next is returned as is.
     */
    private MediaItem preserveHydratedArtwork(MediaItem current, MediaItem next) {
        byte[] artworkData = current == null ? null : current.mediaMetadata.artworkData;
        if (artworkData == null || next == null || next.mediaMetadata.artworkData != null) return next;
        if (!sameArtworkSources(current, next)) return next;
        MediaMetadata metadata = next.mediaMetadata.buildUpon()
            .setArtworkData(artworkData, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            .build();
        return next.buildUpon().setMediaMetadata(metadata).build();
    }

    private boolean sameArtworkSources(MediaItem a, MediaItem b) {
        return TextUtils.equals(metadataExtra(a, META_ARTWORK_URL), metadataExtra(b, META_ARTWORK_URL))
            && TextUtils.equals(metadataExtra(a, META_ARTWORK_FALLBACK_URL), metadataExtra(b, META_ARTWORK_FALLBACK_URL));
    }

    private String metadataExtra(MediaItem item, String key) {
        // A missing item or missing extras reads as "", so callers never get null.
        return item == null || item.mediaMetadata.extras == null ? "" : item.mediaMetadata.extras.getString(key, "");
    }

    private String audioUrl(MediaItem item) {
        return metadataExtra(item, META_AUDIO_URL);
    }

    /**
     * A null controller yields the same keys with empty values, so JavaScript always gets the same
     * shape. Times appear both in seconds and in milliseconds: 90500 ms gives currentTime 90.5.
     */
    private JSObject buildState(MediaController mediaController) {
        JSObject data = new JSObject();
        if (mediaController == null) {
            data.put("queueIndex", -1);
            data.put("trackId", "");
            data.put("title", "");
            data.put("audioUrl", "");
            data.put("repeatMode", REPEAT_ALL);
            data.put("playing", false);
            data.put("loading", false);
            data.put("currentTime", 0.0);
            data.put("duration", 0.0);
            data.put("currentTimeMs", 0L);
            data.put("durationMs", 0L);
            return data;
        }
        MediaItem item = mediaController.getCurrentMediaItem();
        long currentMs = item == null ? 0L : Math.max(0L, mediaController.getCurrentPosition());
        long durationMs = item == null ? 0L : mediaController.getDuration();
        // Fall back to the duration supplied with the track when the player doesn't know it yet
        if (durationMs == C.TIME_UNSET || durationMs < 0) {
            durationMs = item != null && item.mediaMetadata.extras != null
                ? Math.max(0L, item.mediaMetadata.extras.getLong(META_DURATION_MS, 0L))
                : 0L;
        }
        CharSequence title = item == null ? null : item.mediaMetadata.title;
        int state = mediaController.getPlaybackState();
        boolean playing = mediaController.isPlaying();
        // Loading means an item is loaded but not playing, and the player is either buffering or
        // idle while set to play.
        boolean loading = item != null && !playing && (state == Player.STATE_BUFFERING
            || (state == Player.STATE_IDLE && mediaController.getPlayWhenReady()));
        data.put("queueIndex", item == null ? -1 : mediaController.getCurrentMediaItemIndex());
        data.put("trackId", item == null ? "" : item.mediaId);
        data.put("title", title == null ? "" : title.toString());
        data.put("audioUrl", audioUrl(item));
        data.put("repeatMode", currentRepeatMode(mediaController));
        data.put("playing", playing);
        data.put("loading", loading);
        data.put("currentTime", currentMs / 1000d);
        data.put("duration", durationMs / 1000d);
        data.put("currentTimeMs", currentMs);
        data.put("durationMs", durationMs);
        return data;
    }

    /**
     * Returns -1 for an empty list; otherwise clamps into range, so -3 becomes 0 and 9 with size 4
     * becomes 3.
     */
    private int clampIndex(int index, int size) {
        if (size <= 0) return -1;
        return Math.max(0, Math.min(index, size - 1));
    }

    private void emitState(String eventName) {
        // Events are dropped after destroy or while no controller is attached.
        if (destroyed || controller == null) return;
        notifyListeners(eventName, buildState(controller));
    }

    private interface ControllerAction {
        void run(MediaController mediaController) throws Exception;
    }

    private interface ResolvedControllerAction {
        void run(MediaController mediaController, List<MediaItem> items) throws Exception;
    }

    /**
     * Posts to the main thread, rejects once destroyed, then waits for the shared connection
     * future. It attaches the controller and runs the action on the main executor. Any exception,
     * from the connection or from the action itself, rejects with the same connection-failure
     * message.
     */
    private void withController(PluginCall call, ControllerAction action) {
        mainHandler.post(() -> {
            if (destroyed) {
                call.reject("原生播放器已释放");
                return;
            }
            ListenableFuture<MediaController> future = ensureController();
            future.addListener(() -> {
                try {
                    MediaController mediaController = attachController(future);
                    action.run(mediaController);
                } catch (Exception error) {
                    Log.w(TAG, "native player command failed", error);
                    call.reject("原生播放器连接失败");
                }
            }, mainExecutor());
        });
    }

    private void withResolvedItems(PluginCall call, ResolvedControllerAction action) {
        // Reads the call data on the calling thread and takes the generation before queuing, so a
        // later command bumps past this one.
        JSONArray tracks = call.getData().optJSONArray("tracks");
        String accessToken = call.getString("accessToken", "");
        long generation = playbackCommandGeneration.incrementAndGet();
        resolverExecutor.execute(() -> {
            // An empty queue has nothing to resolve; the resolver answers it as unplayable (null).
            JSONArray resolvedTracks = tracks == null || tracks.length() == 0 ? new JSONArray() : playbackResolver.resolve(tracks, accessToken);
            // A null result or a newer generation rejects without touching the player.
            if (resolvedTracks == null || playbackCommandGeneration.get() != generation) {
                call.reject("播放请求已失效");
                return;
            }
            List<MediaItem> items = parseMediaItems(resolvedTracks);
            withController(call, mediaController -> {
                // Checked again on the main thread, because a newer command can arrive between
                // resolution and this posted action.
                if (playbackCommandGeneration.get() != generation) {
                    call.reject("播放请求已失效");
                } else {
                    action.run(mediaController, items);
                }
            });
        });
    }

    /**
     * Returns the cached future if one exists. Otherwise it builds a controller bound to the
     * session service and caches the future at once, so concurrent callers share one connection.
     */
    private ListenableFuture<MediaController> ensureController() {
        if (controllerFuture != null) return controllerFuture;
        SessionToken token = new SessionToken(getContext(), new ComponentName(getContext(), WelnorioMusicForegroundService.class));
        ListenableFuture<MediaController> future = new MediaController.Builder(getContext(), token)
            .setListener(new MediaController.Listener() {
                @Override
                public void onDisconnected(MediaController disconnected) {
                    // A disconnect clears the cache so the next command connects again.
                    if (controller == disconnected) controller = null;
                    controllerFuture = null;
                }
            })
            .buildAsync();
        controllerFuture = future;
        future.addListener(() -> {
            try {
                attachController(future);
            } catch (Exception error) {
                Log.w(TAG, "media controller connection failed", error);
                // Cleared only if it is still the current attempt, so a newer attempt is not
                // discarded.
                if (controllerFuture == future) controllerFuture = null;
            }
        }, mainExecutor());
        return future;
    }

    /**
     * Callers invoke this only from listeners on a completed future, so get() returns at once or
     * throws the connection failure. Moving playerListener from the old controller to the new one
     * keeps events coming from a single controller.
     */
    private MediaController attachController(ListenableFuture<MediaController> future) throws ExecutionException, InterruptedException {
        MediaController mediaController = future.get();
        if (controller != mediaController) {
            if (controller != null) controller.removeListener(playerListener);
            controller = mediaController;
            mediaController.addListener(playerListener);
        }
        return mediaController;
    }

    private Executor mainExecutor() {
        return ContextCompat.getMainExecutor(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        // The flag and generation bump happen right away, so posted commands and pending
        // resolutions reject.
        destroyed = true;
        playbackCommandGeneration.incrementAndGet();
        playbackResolver.clear();
        // shutdownNow interrupts the running resolution and drops queued ones.
        resolverExecutor.shutdownNow();
        // Releasing is posted to the main thread, where the controller lives. releaseFuture
        // releases a connected controller or cancels a pending connection.
        mainHandler.post(() -> {
            MediaController current = controller;
            if (current != null) current.removeListener(playerListener);
            ListenableFuture<MediaController> future = controllerFuture;
            if (future != null) MediaController.releaseFuture(future);
            controller = null;
            controllerFuture = null;
        });
        super.handleOnDestroy();
    }
}
