/*
 * Compresses input with java.util.zip.Deflater in one call per chunk, writing into buffers
 * borrowed from and returned to a BufferProvider. Each call tries to end on a sync-flush boundary,
 * so everything fed in so far is emitted. It tries three ways in turn: the deflate overload that
 * takes a flush mode; a Deflater field set to SYNC_FLUSH by reflection in the constructor; or,
 * when neither is available, a short switch to NO_COMPRESSION whose output goes to an overflow
 * buffer and is then copied out.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.Deflater;

public class DeflateEncoder implements SingleCallCoder {

  Deflater nativeDeflater;
  int compressionLevel;

  /**
   * True only if the constructor managed to set the flushParm field by reflection.
   */
  boolean isSyncFlushSet;
  /**
   * Set once the flush-mode deflate overload throws NoSuchMethodError, so later calls stop trying
   * it.
   */
  boolean isSyncFlushIncompatible;

  long bytesReadAtLastFlush;
  long bytesWrittenAtLastFlush;

  /**
   * Created lazily with 32768 bytes and reused; only the path without sync flush uses it.
   */
  ByteArraySegment overflowOutputBuffer;

  public DeflateEncoder(int compressionLevel, int strategy, boolean includeZlibHeaders) {
    this.compressionLevel = compressionLevel;

    this.nativeDeflater = new Deflater(compressionLevel, !includeZlibHeaders);
    this.nativeDeflater.setStrategy(strategy);

    try {
      // Failure here is silently ignored and leaves isSyncFlushSet false, which later sends
      // process through the level-switch path.
      Field field = this.nativeDeflater.getClass().getDeclaredField("flushParm");
      field.setAccessible(true);
      field.setInt(this.nativeDeflater, Deflater.SYNC_FLUSH);

      this.isSyncFlushSet = true;
    }
    catch (Exception e) {}
  }

  @Override
  public void close() throws IOException {
    this.nativeDeflater.end();
  }

  @Override
  public int getTotalInputCount() {
    return this.nativeDeflater.getTotalIn();
  }

  @Override
  public int getTotalOutputCount() {
    return this.nativeDeflater.getTotalOut();
  }

  @Override
  public int getUnusedBitTakenCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void process(ByteArraySegment input, SingleCallCoder.BufferProvider bufferProvider) throws IOException {
    Extensions.assertArgumentNonNull(input);
    Extensions.assertArgumentNonNull(bufferProvider);

    this.nativeDeflater.setInput(input.array, input.offset, input.count);

    ByteArraySegment output = bufferProvider.borrowByteBuffer();

    // Keeps deflating while a call fills the whole output space, since a full buffer may mean more
    // output is pending. The loop ends once a call leaves room.
    do {
      // A buffer filled by the previous pass is handed back before a fresh one is borrowed.
      if (output.count == 0) {
        bufferProvider.returnByteBuffer(output);
        output = bufferProvider.borrowByteBuffer();
      }

      // Stays 0 if the overload is missing, and the branch below then sets it.
      int count = 0;

      //If sync is not incompatible
      if (!this.isSyncFlushIncompatible) {
        try {
          count = this.nativeDeflater.deflate(output.array, output.offset, output.count, Deflater.SYNC_FLUSH);
        }
        catch (NoSuchMethodError e) {
          //If sync does not exist, sync is incompatible
          this.isSyncFlushIncompatible = true;
        }
      }

      //If sync is incompatible, which may have been determined in the previous block
      if (this.isSyncFlushIncompatible) {
        count = this.nativeDeflater.deflate(output.array, output.offset, output.count);
      }

      output.addOffsetSubtractCount(count);
    } while (output.count == 0);

    //If sync was determined to be incompatible, but could not be set due to JVM, use no compression workaround
    if (!this.isSyncFlushSet && this.isSyncFlushIncompatible) {
      // Dropping to NO_COMPRESSION for one deflate call and then restoring the level is how this
      // branch gets the pending output emitted.
      if (this.overflowOutputBuffer == null) this.overflowOutputBuffer = new ByteArraySegment(32768);

      this.overflowOutputBuffer.offset = 0;

      this.nativeDeflater.setLevel(Deflater.NO_COMPRESSION);
      this.overflowOutputBuffer.count = this.nativeDeflater.deflate(
        this.overflowOutputBuffer.array,
        0,
        this.overflowOutputBuffer.array.length);
      this.nativeDeflater.setLevel(this.compressionLevel);

      do {
        if (output.count == 0) {
          bufferProvider.returnByteBuffer(output);
          output = bufferProvider.borrowByteBuffer();
        }

        // For example, with 5000 overflow bytes and 4096 free in output, 4096 are copied. The next
        // pass borrows a new buffer for the remaining 904.
        int segmentCount = Math.min(this.overflowOutputBuffer.count, output.count);
        System.arraycopy(
          this.overflowOutputBuffer.array,
          this.overflowOutputBuffer.offset,
          output.array,
          output.offset,
          segmentCount);

        this.overflowOutputBuffer.addOffsetSubtractCount(segmentCount);
        output.addOffsetSubtractCount(segmentCount);
      } while (this.overflowOutputBuffer.count != 0);
    }

    // The last, possibly partly filled, buffer is always handed back.
    bufferProvider.returnByteBuffer(output);
  }

}
