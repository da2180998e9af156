/*
 * Serves a Media3 request from the encrypted audio cache where chunks exist and from the upstream
 * source elsewhere, writing upstream bytes back into the cache. open parses the key into a
 * descriptor and opens a cache handle; if either fails, or the position is past the content, the
 * request is served from upstream only. selectSourceForPosition then picks the source per chunk: a
 * cached chunk is loaded whole as plaintext, while a miss opens upstream only up to the next
 * cached chunk and attaches a chunk writer. read switches between the two as the position crosses
 * those boundaries. open, read, close and the service callbacks are synchronized.
 */
package me.welnorio.app.musiccache;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class WelnorioEncryptedDataSource implements DataSource {

  private final WelnorioAudioCacheService cacheService;
  private final DataSource upstream;

  /**
   * Kept so each upstream miss can be rebuilt as a sub-range of the caller's request.
   */
  private DataSpec originalSpec;
  private WelnorioCacheDescriptor descriptor;
  private WelnorioAudioCacheService.CacheHandle cacheHandle;

  private long position;
  /**
   * position is the absolute offset in the content; remaining counts bytes left in the request, or
   * LENGTH_UNSET.
   */
  private long remaining = C.LENGTH_UNSET;
  private boolean upstreamOpened;
  /**
   * Exclusive end of the current upstream miss range. Reads are clipped to it, so upstream data
   * never covers a cached chunk.
   */
  private long upstreamEndExclusive = C.LENGTH_UNSET;
  private WelnorioChunkWriteBuffer writer;

  private byte[] plaintextChunk;
  private int plaintextChunkIndex = -1;
  /**
   * When true, reads are served from plaintextChunk instead of upstream.
   */
  private boolean local;

  WelnorioEncryptedDataSource(WelnorioAudioCacheService cacheService, DataSource upstream) {
    this.cacheService = cacheService;
    this.upstream = upstream;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    upstream.addTransferListener(transferListener);
  }

  @Override
  public synchronized long open(DataSpec dataSpec) throws IOException {
    // Resetting first releases any handle, writer or upstream left over from a previous open.
    close();
    originalSpec = dataSpec;
    descriptor = WelnorioCacheDescriptor.parseTrusted(dataSpec.key);
    position = Math.max(0, dataSpec.position);
    if (descriptor == null || position >= descriptor.contentLength) {
      return openUpstream(dataSpec);
    }

    // Example: contentLength 500, position 200 and spec length 400 give remaining min(400, 300) =
    // 300.
    remaining =
      dataSpec.length == C.LENGTH_UNSET
        ? descriptor.contentLength - position
        : Math.min(dataSpec.length, descriptor.contentLength - position);
    try {
      cacheHandle = cacheService.open(descriptor);
    } catch (GeneralSecurityException | IOException policyFailure) {
      // If the cache cannot be opened, stream from upstream without caching.
      descriptor = null;
      return openUpstream(dataSpec);
    }
    selectSourceForPosition();
    return remaining;
  }

  @Override
  public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    if (remaining == 0) {
      return C.RESULT_END_OF_INPUT;
    }

    // Upstream may be closed after a miss range ended, so the source is chosen again; if that
    // lands on a cached chunk, the recursive call serves it locally.
    if (!local) {
      if (!upstreamOpened) {
        selectSourceForPosition();
      }
      if (local) {
        return read(buffer, offset, length);
      }
      return readUpstream(buffer, offset, length);
    }

    long streamOffset = position;
    // Example: with a chunk size of 100, position 250 is chunk 2 at offset 50.
    int chunkIndex = (int) (streamOffset / WelnorioCacheCrypto.CHUNK_SIZE);
    int chunkOffset = (int) (streamOffset % WelnorioCacheCrypto.CHUNK_SIZE);
    // If the chunk is unreadable or absent, the read goes to upstream from this position.
    if (!loadChunk(chunkIndex)) {
      switchToUpstream();
      return read(buffer, offset, length);
    }

    int available = plaintextChunk.length - chunkOffset;
    if (available <= 0) {
      throw new IOException("audio cache chunk boundary invalid");
    }
    int count = Math.min(length, available);
    if (remaining != C.LENGTH_UNSET) {
      count = (int) Math.min(count, remaining);
    }
    System.arraycopy(plaintextChunk, chunkOffset, buffer, offset, count);
    advance(count);
    // Once a read ends exactly on a chunk boundary, the plaintext is zeroed and dropped before the
    // next chunk is loaded.
    if (position % WelnorioCacheCrypto.CHUNK_SIZE == 0) {
      clearPlaintext();
    }
    return count;
  }

  @Override
  public Uri getUri() {
    return originalSpec == null ? null : originalSpec.uri;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return local ? Collections.emptyMap() : upstream.getResponseHeaders();
  }

  @Override
  public synchronized void close() throws IOException {
    // An upstream close failure is held until all other state is cleared, then rethrown.
    IOException closeFailure = null;
    if (upstreamOpened) {
      try {
        upstream.close();
      } catch (IOException exception) {
        closeFailure = exception;
      }
    }
    upstreamOpened = false;
    upstreamEndExclusive = C.LENGTH_UNSET;
    local = false;
    descriptor = null;
    originalSpec = null;
    position = 0;
    remaining = C.LENGTH_UNSET;
    clearPlaintext();
    clearWriter();
    if (cacheHandle != null) {
      cacheHandle.close();
    }
    cacheHandle = null;
    if (closeFailure != null) {
      throw closeFailure;
    }
  }

  private int readUpstream(byte[] buffer, int offset, int length) throws IOException {
    // The request is clipped to remaining and to the miss range end; e.g. position 150 with
    // upstreamEndExclusive 200 caps a 64-byte read at 50.
    int count = remaining == C.LENGTH_UNSET ? length : (int) Math.min(length, remaining);
    if (upstreamEndExclusive != C.LENGTH_UNSET) {
      count = (int) Math.min(count, Math.max(0, upstreamEndExclusive - position));
    }
    // An exhausted miss range on a cached request means the next chunk is either cached or needs a
    // new range, so the source is re-selected.
    if (count <= 0 && descriptor != null) {
      closeUpstream();
      selectSourceForPosition();
      return read(buffer, offset, length);
    }
    if (count <= 0) {
      return C.RESULT_END_OF_INPUT;
    }
    int read = upstream.read(buffer, offset, count);
    // End of input or no progress drops any partially assembled chunk.
    if (read <= 0) {
      clearWriter();
      return read;
    }
    // Capture runs before advance so the writer sees each byte's absolute offset.
    captureNetworkBytes(buffer, offset, read);
    advance(read);
    if (upstreamEndExclusive != C.LENGTH_UNSET && position >= upstreamEndExclusive) {
      closeUpstream();
    }
    return read;
  }

  private boolean loadChunk(int chunk) throws IOException {
    if (plaintextChunkIndex == chunk && plaintextChunk != null) {
      return true;
    }
    if (!cacheService.canRead(cacheHandle)) {
      return false;
    }
    clearPlaintext();
    plaintextChunk = cacheService.readChunk(cacheHandle, chunk);
    if (plaintextChunk == null) {
      return false;
    }
    plaintextChunkIndex = chunk;
    return true;
  }

  private void switchToUpstream() throws IOException {
    local = false;
    clearPlaintext();
    selectSourceForPosition();
  }

  private long openUpstream(DataSpec dataSpec) throws IOException {
    local = false;
    upstreamOpened = true;
    try {
      long contentLength = upstream.open(dataSpec);
      // writer is present only for a cache-backed miss range. When canCache rejects the response
      // against the descriptor's length, type or etag, the writer is dropped: bytes still play but
      // are not cached.
      if (descriptor != null && writer != null) {
        long requestedEndInclusive = upstreamEndExclusive - 1;
        if (!WelnorioUpstreamValidator.canCache(
          upstream.getResponseHeaders(),
          dataSpec.position,
          requestedEndInclusive,
          descriptor.contentLength,
          contentLength,
          descriptor.contentType,
          descriptor.etag
        )) {
          clearWriter();
        }
      }
      return contentLength;
    } catch (IOException exception) {
      // upstreamOpened stays set: a failed open must still be closed before the upstream opens again.
      upstreamEndExclusive = C.LENGTH_UNSET;
      throw exception;
    }
  }

  private void prepareWriter(long streamOffset) {
    clearWriter();
    if (descriptor == null || cacheHandle == null || !cacheService.canWrite(cacheHandle)) {
      return;
    }
    int chunkIndex = (int) (streamOffset / WelnorioCacheCrypto.CHUNK_SIZE);
    if (descriptor.chunkPlaintextLength(chunkIndex) <= 0) {
      return;
    }
    writer =
      new WelnorioChunkWriteBuffer(
        descriptor,
        streamOffset,
        (completedIndex, plaintext) -> {
          // The lambda reads the cacheHandle field at commit time, and chunks the cache already
          // holds are not written again.
          if (cacheHandle != null && !cacheService.hasChunk(cacheHandle, completedIndex)) {
            try {
              cacheService.writeChunk(cacheHandle, completedIndex, plaintext);
            } catch (IOException ignored) {
              // A failed cache write does not interrupt playback.
            }
          }
        }
      );
  }

  private void captureNetworkBytes(byte[] buffer, int offset, int count) {
    if (writer != null) {
      writer.capture(position, buffer, offset, count);
    }
  }

  private void selectSourceForPosition() throws IOException {
    // There is nothing to choose without a cache, or once the request is done.
    if (descriptor == null || cacheHandle == null || remaining == 0) {
      return;
    }
    int chunk = (int) (position / WelnorioCacheCrypto.CHUNK_SIZE);
    if (cacheService.canRead(cacheHandle) && cacheService.hasChunk(cacheHandle, chunk)) {
      closeUpstream();
      clearWriter();
      local = true;
      return;
    }
    local = false;
    long requestedEnd =
      remaining == C.LENGTH_UNSET
        ? descriptor.contentLength
        : Math.min(descriptor.contentLength, position + remaining);
    long missEnd = requestedEnd;
    if (cacheService.canRead(cacheHandle)) {
      // Scans forward for the first cached chunk before requestedEnd; e.g. with a chunk size of
      // 100, position 150, requestedEnd 500 and chunk 3 cached, missEnd is 300.
      for (int candidate = chunk + 1; (long) candidate * WelnorioCacheCrypto.CHUNK_SIZE < requestedEnd; candidate++) {
        if (cacheService.hasChunk(cacheHandle, candidate)) {
          missEnd = (long) candidate * WelnorioCacheCrypto.CHUNK_SIZE;
          break;
        }
      }
    }
    if (missEnd <= position) {
      throw new IOException("audio cache range invalid");
    }
    DataSpec miss = originalSpec.buildUpon().setPosition(position).setLength(missEnd - position).build();
    // If position is mid-chunk, the writer skips to the next boundary before buffering.
    prepareWriter(position);
    // Must be set before openUpstream, which derives the validated range end from it.
    upstreamEndExclusive = missEnd;
    openUpstream(miss);
  }

  private void closeUpstream() throws IOException {
    if (!upstreamOpened) {
      upstreamEndExclusive = C.LENGTH_UNSET;
      return;
    }
    try {
      upstream.close();
    } finally {
      upstreamOpened = false;
      upstreamEndExclusive = C.LENGTH_UNSET;
    }
  }

  private void advance(int count) {
    position += count;
    if (remaining != C.LENGTH_UNSET) {
      // Clamped at zero so an overshooting read cannot make remaining negative.
      remaining = Math.max(0, remaining - count);
    }
  }

  private void clearPlaintext() {
    if (plaintextChunk != null) {
      Arrays.fill(plaintextChunk, (byte) 0);
    }
    plaintextChunk = null;
    plaintextChunkIndex = -1;
  }

  synchronized void clearPlaintextFromService() {
    clearPlaintext();
  }

  /**
   * Runs under this source's lock, so wiping plaintext, dropping the partial chunk and
   * invalidating the handle cannot interleave with a read.
   */
  synchronized void invalidateCacheFromService() {
    clearPlaintext();
    clearWriter();
    if (cacheHandle != null) {
      cacheHandle.invalidate();
    }
  }

  private void clearWriter() {
    if (writer != null) {
      writer.close();
    }
    writer = null;
  }
}
