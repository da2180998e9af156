/*
 * Assembles in-order plaintext bytes into whole cache chunks and hands each finished chunk to a
 * Committer, then zeroes it. At most one chunk is held at a time, and it can only start on a chunk
 * boundary. Bytes that arrive mid-chunk with no buffer are skipped up to the next boundary, and a
 * jump in position discards the partial chunk. After each commit the following chunk is prepared,
 * so one capture call can fill several chunks.
 */
package me.welnorio.app.musiccache;

import java.io.Closeable;
import java.util.Arrays;

final class WelnorioChunkWriteBuffer implements Closeable {

  private final WelnorioCacheDescriptor descriptor;
  private final Committer committer;
  /**
   * A value of -1 with a null buffer means no chunk is being assembled; count is how many bytes of
   * buffer are filled.
   */
  private int chunkIndex = -1;
  private byte[] buffer;
  private int count;

  WelnorioChunkWriteBuffer(WelnorioCacheDescriptor descriptor, long startPosition, Committer committer) {
    this.descriptor = descriptor;
    this.committer = committer;
    prepare(startPosition);
  }

  void capture(long startPosition, byte[] data, int offset, int length) {
    if (data == null || length <= 0) {
      return;
    }
    int consumed = 0;
    while (consumed < length) {
      long position = startPosition + consumed;
      if (buffer == null) {
        // With no buffer, only an aligned position can start one; e.g. with a chunk size of 100
        // and position 250, the offset of 50 skips up to 50 bytes to reach 300.
        long chunkOffset = position % WelnorioCacheCrypto.CHUNK_SIZE;
        if (chunkOffset != 0) {
          int skip =
            (int) Math.min(
              length - consumed,
              WelnorioCacheCrypto.CHUNK_SIZE - chunkOffset
            );
          consumed += skip;
          continue;
        }
        prepare(position);
        // prepare leaves buffer null when the chunk length is not positive, so the rest of the
        // data is not buffered.
        if (buffer == null) {
          return;
        }
      }
      long expected = (long) chunkIndex * WelnorioCacheCrypto.CHUNK_SIZE + count;
      // A position that does not continue the partial chunk drops it, and the loop retries the
      // same byte with no buffer.
      if (position != expected) {
        close();
        continue;
      }
      int copy = Math.min(length - consumed, buffer.length - count);
      System.arraycopy(data, offset + consumed, buffer, count, copy);
      count += copy;
      consumed += copy;
      if (count == buffer.length) {
        // State is reset before commit so a throwing committer still leaves no stale chunk, and
        // the finally block zeroes the plaintext either way.
        byte[] completed = buffer;
        int completedIndex = chunkIndex;
        buffer = null;
        count = 0;
        chunkIndex = -1;
        try {
          committer.commit(completedIndex, completed);
        } finally {
          Arrays.fill(completed, (byte) 0);
        }
        prepare(position + copy);
      }
    }
  }

  @Override
  public void close() {
    if (buffer != null) {
      Arrays.fill(buffer, (byte) 0);
    }
    buffer = null;
    count = 0;
    chunkIndex = -1;
  }

  // Buffers are only started on 1 MiB chunk boundaries.
  private void prepare(long startPosition) {
    if (startPosition < 0 || startPosition % WelnorioCacheCrypto.CHUNK_SIZE != 0) {
      return;
    }
    int index = (int) (startPosition / WelnorioCacheCrypto.CHUNK_SIZE);
    int chunkLength = descriptor.chunkPlaintextLength(index);
    if (chunkLength <= 0) {
      return;
    }
    chunkIndex = index;
    buffer = new byte[chunkLength];
  }

  interface Committer {
    void commit(int chunkIndex, byte[] plaintext);
  }
}
