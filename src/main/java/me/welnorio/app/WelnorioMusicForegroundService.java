/*
 * Runs the app's background music player as a media session service, with one ExoPlayer exposed
 * through one MediaSession and a media notification. onCreate reads audio through an encrypted
 * cache when that cache opens, and otherwise plays straight from the network. Each batch of player
 * events does three things: it recomputes a queue signature that resets recovery state, attaches
 * or detaches audio effects, and loads artwork for the current item and the ones after it.
 * Playback errors skip forward past failed items in a step posted to the main handler. A
 * self-rescheduling main-thread runnable cuts off a marked tail section of each track. Controllers
 * from this app get four extra custom commands for effects and cache control.
 */
package me.welnorio.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import me.welnorio.app.musiccache.WelnorioAudioCacheService;
import me.welnorio.app.musiccache.WelnorioEncryptedDataSourceFactory;

public class WelnorioMusicForegroundService extends MediaSessionService {
  /**
   * Custom action strings. onConnect offers them only to controllers from this package, and
   * onCustomCommand checks the package again before running them.
   */
  static final String COMMAND_SET_AUDIO_EFFECT = "me.welnorio.app.music.SET_AUDIO_EFFECT";
  static final String COMMAND_GET_AUDIO_EFFECT = "me.welnorio.app.music.GET_AUDIO_EFFECT";
  static final String COMMAND_GET_AUDIO_CACHE_STATS = "me.welnorio.app.music.GET_AUDIO_CACHE_STATS";
  static final String COMMAND_CLEAR_AUDIO_CACHE = "me.welnorio.app.music.CLEAR_AUDIO_CACHE";
  /**
   * ARG_PRESET and ARG_INTENSITY are read as inputs by SET_AUDIO_EFFECT and also written back as
   * outputs by buildAudioEffectState.
   */
  static final String ARG_PRESET = "preset";
  static final String ARG_INTENSITY = "intensity";
  static final String RESULT_AVAILABLE = "available";
  static final String RESULT_ENABLED = "enabled";
  static final String RESULT_AUDIO_SESSION_ID = "audioSessionId";
  static final String RESULT_MESSAGE = "message";

  private static final String CHANNEL_ID = "welnorio_music_playback";
  private static final int NOTIFICATION_ID = 240624;
  private static final String TAG = "WelnorioMusicService";
  /**
   * Caps one artwork pass at the current item plus up to 19 items that follow it, wrapping round
   * the queue.
   */
  private static final int MAX_ARTWORK_PREFETCH_ITEMS = 20;
  /**
   * The tail skip is polled, so it can fire up to about this many milliseconds after playback
   * crosses the skip point.
   */
  private static final long TAIL_SKIP_CHECK_INTERVAL_MS = 200L;

  private MediaSession mediaSession;
  private ExoPlayer player;
  private final WelnorioMusicAudioEffects audioEffects = new WelnorioMusicAudioEffects();
  private final WelnorioMusicArtworkLoader artworkLoader = new WelnorioMusicArtworkLoader();
  private WelnorioAudioCacheService audioCacheService;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Holds playbackItemKey values of items that raised a playback error; findNextPlayableIndex
   * passes over them until the queue signature changes.
   */
  private final Set<String> failedPlaybackItems = new HashSet<>();
  /**
   * Built from every item's mediaId and audio URL and compared on each onEvents call; a different
   * value means a new or reordered queue.
   */
  private String playbackQueueSignature = "";
  /**
   * Key of the item that tailSkipTriggered refers to; when the current item's key differs, the
   * flag is re-armed for the new item.
   */
  private String tailSkipItemKey = "";
  private boolean tailSkipTriggered;
  /**
   * True from the moment a recovery step is posted until it runs, so further errors in between do
   * not queue a second skip.
   */
  private boolean playbackRecoveryPending;
  /**
   * Reposts itself after every run, so it polls until onDestroy removes it; the post in onCreate
   * starts the loop.
   */
  private final Runnable tailSkipCheck =
      new Runnable() {
        @Override
        public void run() {
          maybeSkipMarkedTail();
          mainHandler.postDelayed(this, TAIL_SKIP_CHECK_INTERVAL_MS);
        }
      };

  @Override
  public void onCreate() {
    super.onCreate();

    AudioAttributes audioAttributes =
        new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build();

    DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(this);
    DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this);
    // If the encrypted cache fails to open, audioCacheService stays null, playback uses the plain
    // data source, and the cache commands later answer RESULT_ERROR_NOT_SUPPORTED.
    try {
      audioCacheService = new WelnorioAudioCacheService(this);
      mediaSourceFactory.setDataSourceFactory(
          new WelnorioEncryptedDataSourceFactory(audioCacheService, dataSourceFactory));
    } catch (IOException ignored) {
      Log.w(TAG, "encrypted audio cache unavailable; using online playback");
      mediaSourceFactory.setDataSourceFactory(dataSourceFactory);
    }

    // The true passed to setAudioAttributes makes the player manage audio focus; NETWORK wake mode
    // keeps CPU and Wi-Fi awake while streaming.
    player =
        new ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build();
    player.addListener(
        new Player.Listener() {
          @Override
          public void onEvents(Player player, Player.Events events) {
            // Runs before the rest of the handler, so a changed queue has already cleared its
            // failed items and pending recovery.
            refreshPlaybackQueueSignature(player);
            if (player.getMediaItemCount() > 0) {
              // Effects are attached again on every event batch while the queue has items, and
              // detached as soon as it is empty.
              audioEffects.attachToGlobalOutput();
              // Artwork work runs only on timeline, item transition or playback state events, not
              // on frequent ones such as position changes.
              if (events.contains(Player.EVENT_TIMELINE_CHANGED)
                  || events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION)
                  || events.contains(Player.EVENT_PLAYBACK_STATE_CHANGED)) {
                hydrateQueueArtwork(player);
              }
            } else {
              audioEffects.detachSession();
            }
          }

          @Override
          public void onPlayerError(PlaybackException error) {
            recoverFromPlaybackError(error);
          }
        });
    mainHandler.post(tailSkipCheck);

    // Tapping the session opens the app's launcher intent, or MainActivity when the package
    // manager returns none.
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent sessionActivity =
        PendingIntent.getActivity(
            this,
            0,
            launchIntent != null ? launchIntent : new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    mediaSession = new MediaSession.Builder(this, player)
        .setId("welnorio_music")
        .setSessionActivity(sessionActivity)
        .setCallback(new SessionCallback())
        .build();

    DefaultMediaNotificationProvider provider =
        new DefaultMediaNotificationProvider.Builder(this)
            .setNotificationId(NOTIFICATION_ID)
            .setChannelId(CHANNEL_ID)
            .setChannelName(R.string.music_notification_channel_name)
            .build();
    provider.setSmallIcon(R.drawable.ic_stat_music);
    setMediaNotificationProvider(provider);
  }

  @Override
  public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
    return mediaSession;
  }

  @Override
  public void onDestroy() {
    // Stops polling first; player and mediaSession are then set to null, so any lambda still
    // queued on mainHandler sees null and returns.
    mainHandler.removeCallbacks(tailSkipCheck);
    artworkLoader.release();
    audioEffects.release();
    if (player != null) {
      player.release();
      player = null;
    }
    if (mediaSession != null) {
      mediaSession.release();
      mediaSession = null;
    }
    if (audioCacheService != null) {
      audioCacheService.close();
      audioCacheService = null;
    }
    super.onDestroy();
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);
    // Under memory pressure the cache only drops its plaintext held in memory; the cache itself
    // stays open.
    if (audioCacheService != null) {
      audioCacheService.clearPlaintextMemory();
    }
  }

  /**
   * Example with 25 items and current index 23: it loads 23, then 24 and 0 through 17, which is
   * offsets 1 to 19 taken modulo 25. Math.max guards against a negative current index.
   */
  private void hydrateQueueArtwork(Player player) {
    int count = player.getMediaItemCount();
    if (count <= 0) {
      return;
    }
    int currentIndex = Math.max(0, player.getCurrentMediaItemIndex());
    // Clearing comes first, so artwork bytes stay only on the current item and memory holds at
    // most one decoded cover from this path.
    clearStaleArtwork(player, currentIndex);
    hydrateArtwork(player.getMediaItemAt(currentIndex));

    int prefetchCount = Math.min(count, MAX_ARTWORK_PREFETCH_ITEMS);
    for (int offset = 1; offset < prefetchCount; offset++) {
      int index = (currentIndex + offset) % count;
      hydrateArtwork(player.getMediaItemAt(index));
    }
  }

  /**
   * Removes embedded artwork from every item except the current one. Each replaceMediaItem changes
   * the timeline and so triggers another onEvents pass. The pass ends there because items that
   * were already cleared are skipped by the null check.
   */
  private void clearStaleArtwork(Player player, int currentIndex) {
    for (int i = 0; i < player.getMediaItemCount(); i++) {
      if (i == currentIndex) {
        continue;
      }

      MediaItem item = player.getMediaItemAt(i);
      if (item.mediaMetadata.artworkData == null) {
        continue;
      }

      MediaMetadata metadata =
          item.mediaMetadata
              .buildUpon()
              .setArtworkData(null, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
              .build();
      player.replaceMediaItem(i, item.buildUpon().setMediaMetadata(metadata).build());
    }
  }

  /**
   * Requests bytes only for items that have none. The result is applied on the main thread, and
   * only if the item is still current and still has no bytes, so a late response for a track the
   * user has left is thrown away.
   */
  private void hydrateArtwork(MediaItem item) {
    if (item == null || item.mediaMetadata.artworkData != null) {
      return;
    }

    artworkLoader.load(
        item,
        (artworkKey, artworkData) ->
            mainHandler.post(
                () -> {
                  if (player == null) {
                    return;
                  }
                  // The item is found again by its request key rather than by the earlier index,
                  // because the queue may have shifted while the load was running.
                  int itemIndex = findArtworkItemIndex(artworkKey);
                  if (itemIndex == -1 || itemIndex != player.getCurrentMediaItemIndex()) {
                    return;
                  }
                  MediaItem currentItem = player.getMediaItemAt(itemIndex);
                  if (currentItem.mediaMetadata.artworkData != null) {
                    return;
                  }

                  // The artwork URI goes: the notification's bitmap cache matches a URI before the
                  // bytes and would keep that URI's failed load.
                  MediaMetadata metadata =
                      currentItem
                          .mediaMetadata
                          .buildUpon()
                          .setArtworkData(artworkData, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                          .setArtworkUri(null)
                          .build();
                  MediaItem updated =
                      currentItem.buildUpon().setMediaMetadata(metadata).build();
                  player.replaceMediaItem(itemIndex, updated);
                  if (itemIndex == player.getCurrentMediaItemIndex()) {
                    triggerNotificationUpdate();
                  }
                }));
  }

  /**
   * Returns the first index whose request key matches, so with duplicate keys the earliest item
   * wins; returns -1 when there is no match or the player is released.
   */
  private int findArtworkItemIndex(String artworkKey) {
    if (player == null) {
      return -1;
    }
    for (int i = 0; i < player.getMediaItemCount(); i++) {
      if (artworkKey.equals(artworkLoader.requestKey(player.getMediaItemAt(i)))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Example: items a and b with URLs u1 and u2 give "a\nu1\nb\nu2\n". Adding, removing, reordering
   * or changing the URL of any item changes the string and resets failure tracking.
   */
  private void refreshPlaybackQueueSignature(Player player) {
    StringBuilder signature = new StringBuilder();
    for (int i = 0; i < player.getMediaItemCount(); i++) {
      MediaItem item = player.getMediaItemAt(i);
      signature
          .append(item.mediaId)
          .append('\n')
          .append(mediaItemExtra(item, WelnorioMusicPlayerPlugin.META_AUDIO_URL))
          .append('\n');
    }

    String nextSignature = signature.toString();
    if (nextSignature.equals(playbackQueueSignature)) {
      return;
    }
    playbackQueueSignature = nextSignature;
    failedPlaybackItems.clear();
    playbackRecoveryPending = false;
  }

  private void recoverFromPlaybackError(PlaybackException error) {
    // Queues of one item are not recovered, since there is nothing to skip to.
    if (player == null || playbackRecoveryPending || player.getMediaItemCount() <= 1) {
      return;
    }

    int currentIndex = player.getCurrentMediaItemIndex();
    if (currentIndex == C.INDEX_UNSET) {
      return;
    }

    String failedKey = playbackItemKey(player.getMediaItemAt(currentIndex));
    // The failed key is recorded even when no next item is found, so later searches still pass
    // over it.
    failedPlaybackItems.add(failedKey);

    int nextIndex = findNextPlayableIndex(currentIndex);
    if (nextIndex == C.INDEX_UNSET) {
      return;
    }

    playbackRecoveryPending = true;
    Log.w(TAG, "skipping unavailable queue item after playback error " + error.errorCode);
    // The posted step checks again that the failed item is still current, so a seek or queue
    // change made before it runs cancels the skip.
    mainHandler.post(
        () -> {
          playbackRecoveryPending = false;
          if (player == null) {
            return;
          }
          int activeIndex = player.getCurrentMediaItemIndex();
          if (activeIndex == C.INDEX_UNSET
              || !failedKey.equals(playbackItemKey(player.getMediaItemAt(activeIndex)))) {
            return;
          }
          int recoveryIndex = findNextPlayableIndex(activeIndex);
          if (recoveryIndex != C.INDEX_UNSET) {
            player.seekTo(recoveryIndex, 0L);
            player.prepare();
            player.play();
          }
        });
  }

  /**
   * Walks forward from the item after currentIndex and wraps round, never returning currentIndex
   * itself. Example with 4 items and index 2: it checks 3, 0, then 1. Returns INDEX_UNSET when
   * every other item has failed or the queue has at most one item.
   */
  private int findNextPlayableIndex(int currentIndex) {
    if (player == null) {
      return C.INDEX_UNSET;
    }
    int count = player.getMediaItemCount();
    for (int offset = 1; offset < count; offset++) {
      int index = (Math.max(0, currentIndex) + offset) % count;
      MediaItem item = player.getMediaItemAt(index);
      if (!failedPlaybackItems.contains(playbackItemKey(item))) {
        return index;
      }
    }
    return C.INDEX_UNSET;
  }

  /**
   * The same mediaId with a different audio URL counts as a different item for failure and
   * tail-skip tracking.
   */
  private String playbackItemKey(MediaItem item) {
    return item.mediaId + "\n" + mediaItemExtra(item, WelnorioMusicPlayerPlugin.META_AUDIO_URL);
  }

  // Skips past the tail section marked in the item's extras once playback reaches it.
  private void maybeSkipMarkedTail() {
    if (player == null || !player.isPlaying()) {
      return;
    }
    MediaItem item = player.getCurrentMediaItem();
    if (item == null || item.mediaMetadata.extras == null) {
      return;
    }
    // A missing or negative tail length becomes 0, and 0 turns the skip off for that item.
    long skipTailMs = Math.max(0L, item.mediaMetadata.extras.getLong(WelnorioMusicPlayerPlugin.META_AI_SKIP_TAIL_MS, 0L));
    long duration = player.getDuration();
    // The skip is also off when the duration is unknown or the tail would cover the whole track.
    if (skipTailMs <= 0L
        || duration == C.TIME_UNSET
        || duration <= skipTailMs) {
      return;
    }
    String itemKey = playbackItemKey(item);
    if (!itemKey.equals(tailSkipItemKey)) {
      tailSkipItemKey = itemKey;
      tailSkipTriggered = false;
    }
    long currentPosition = Math.max(0L, player.getCurrentPosition());
    // Example: duration 180000 ms and tail 15000 ms give skipStart 165000.
    long skipStart = duration - skipTailMs;
    // The 500 ms margin re-arms the skip only after a clear seek back. Seeking to 164400 re-arms
    // it because 164900 is below 165000; seeking to 164600 does not.
    if (currentPosition + 500L < skipStart) {
      tailSkipTriggered = false;
    }
    if (currentPosition < skipStart || tailSkipTriggered) {
      return;
    }
    tailSkipTriggered = true;
    // With repeat-one or a single-item queue, the skip restarts the same track; otherwise it moves
    // to the next item.
    if (player.getRepeatMode() == Player.REPEAT_MODE_ONE || player.getMediaItemCount() == 1) {
      player.seekTo(0L);
    } else {
      player.seekToNextMediaItem();
    }
    player.play();
  }

  /**
   * Returns "" when the item is null, has no extras, or lacks the key, so signatures and keys
   * never contain null.
   */
  private String mediaItemExtra(MediaItem item, String key) {
    if (item == null || item.mediaMetadata.extras == null) {
      return "";
    }
    return item.mediaMetadata.extras.getString(key, "");
  }

  /**
   * Snapshot returned by both the SET and GET effect commands, so a caller sees the state that
   * actually applies after a change.
   */
  private Bundle buildAudioEffectState() {
    Bundle bundle = new Bundle();
    bundle.putString(ARG_PRESET, audioEffects.getPreset());
    bundle.putDouble(ARG_INTENSITY, audioEffects.getIntensity());
    bundle.putBoolean(RESULT_AVAILABLE, audioEffects.isAvailable());
    bundle.putBoolean(RESULT_ENABLED, audioEffects.isEffectEnabled());
    bundle.putInt(RESULT_AUDIO_SESSION_ID, audioEffects.getAudioSessionId());
    bundle.putString(RESULT_MESSAGE, audioEffects.getDebugSummary());
    return bundle;
  }

  private final class SessionCallback implements MediaSession.Callback {
    @Override
    public MediaSession.ConnectionResult onConnect(
        MediaSession session, MediaSession.ControllerInfo controller) {
      // Controllers from other packages must be trusted to connect; trusted outside controllers
      // get only the default commands.
      boolean sameApp = getPackageName().equals(controller.getPackageName());
      if (!sameApp && !controller.isTrusted()) {
        return MediaSession.ConnectionResult.reject();
      }
      MediaSession.ConnectionResult.AcceptedResultBuilder builder =
          new MediaSession.ConnectionResult.AcceptedResultBuilder(session);
      if (sameApp) {
        builder.setAvailableSessionCommands(
            MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                .buildUpon()
                .add(new SessionCommand(COMMAND_SET_AUDIO_EFFECT, Bundle.EMPTY))
                .add(new SessionCommand(COMMAND_GET_AUDIO_EFFECT, Bundle.EMPTY))
                .add(new SessionCommand(COMMAND_GET_AUDIO_CACHE_STATS, Bundle.EMPTY))
                .add(new SessionCommand(COMMAND_CLEAR_AUDIO_CACHE, Bundle.EMPTY))
                .build());
      }
      return builder.build();
    }

    @Override
    public ListenableFuture<SessionResult> onCustomCommand(
        MediaSession session,
        MediaSession.ControllerInfo controller,
        SessionCommand customCommand,
        Bundle args) {
      // Checked again here because onConnect's command set alone is not relied on to keep other
      // packages out.
      if (!getPackageName().equals(controller.getPackageName())) {
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
      }

      if (COMMAND_SET_AUDIO_EFFECT.equals(customCommand.customAction)) {
        // A missing preset falls back to "off" before normalization, and a missing intensity to
        // 1.0. Effects are attached before the new values are set.
        String preset = WelnorioMusicAudioEffects.normalizePreset(args.getString(ARG_PRESET, "off"));
        double intensity = args.getDouble(ARG_INTENSITY, 1.0d);
        audioEffects.attachToGlobalOutput();
        audioEffects.setPreset(preset);
        audioEffects.setIntensity(intensity);
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS, buildAudioEffectState()));
      }

      if (COMMAND_GET_AUDIO_EFFECT.equals(customCommand.customAction)) {
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS, buildAudioEffectState()));
      }

      if (COMMAND_GET_AUDIO_CACHE_STATS.equals(customCommand.customAction)) {
        if (audioCacheService == null) {
          return Futures.immediateFuture(
              new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
        Bundle bundle = new Bundle();
        // Only Boolean, Integer and Long stats are copied into the reply; values of any other type
        // are silently dropped.
        for (Map.Entry<String, Object> entry : audioCacheService.stats().entrySet()) {
          Object value = entry.getValue();
          if (value instanceof Boolean) {
            bundle.putBoolean(entry.getKey(), (Boolean) value);
          } else if (value instanceof Integer) {
            bundle.putInt(entry.getKey(), (Integer) value);
          } else if (value instanceof Long) {
            bundle.putLong(entry.getKey(), (Long) value);
          }
        }
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS, bundle));
      }

      if (COMMAND_CLEAR_AUDIO_CACHE.equals(customCommand.customAction)) {
        if (audioCacheService == null) {
          return Futures.immediateFuture(
              new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
        try {
          audioCacheService.clear();
          return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        } catch (IOException ignored) {
          Log.w(TAG, "encrypted audio cache clear failed");
          return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_UNKNOWN));
        }
      }

      // Any other custom action goes to the library's default handling.
      return MediaSession.Callback.super.onCustomCommand(session, controller, customCommand, args);
    }
  }
}
