/*
 * Decompresses deflate data through java.util.zip.Inflater in steps that can be repeated. Each
 * process call gives the inflater the input segment and inflates into the output segment. It then
 * moves both segments forward by the bytes read and written, so a caller can keep passing the same
 * two segments. The constructor chooses raw deflate or zlib-wrapped input, and close releases the
 * native inflater.
 */
package com.ixvara.screenconnect;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class DeflateDecoder implements MultiCallCoder {

  Inflater nativeInflater;

  public DeflateDecoder(boolean includeZlibHeaders) {
    // Inflater's nowrap flag is the inverse of includeZlibHeaders: false expects a zlib header and
    // checksum, true expects raw deflate.
    this.nativeInflater = new Inflater(!includeZlibHeaders);
  }

  @Override
  public void close() throws IOException {
    this.nativeInflater.end();
  }

  @Override
  public int getTotalInputCount() {
    return this.nativeInflater.getTotalIn();
  }

  @Override
  public int getTotalOutputCount() {
    return this.nativeInflater.getTotalOut();
  }

  @Override
  public int getUnusedBitTakenCount() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void process(
    ByteArraySegment input,
    ByteArraySegment output,
    Coder.FlushType flush)
    throws IOException {
    Extensions.assertArgumentNonNull(input);
    Extensions.assertArgumentNonNull(output);

    // Bytes consumed are measured as the change in getBytesRead across this call. The difference
    // fits in an int because one call reads at most input.count bytes.
    long originalIn = this.nativeInflater.getBytesRead();
    this.nativeInflater.setInput(input.array, input.offset, input.count);

    try {
      int count = this.nativeInflater.inflate(output.array, output.offset, output.count);

      output.addOffsetSubtractCount(count);

      int difference = (int)(this.nativeInflater.getBytesRead() - originalIn);
      input.addOffsetSubtractCount(difference);
    }
    catch (DataFormatException exception) {
      // DataFormatException is wrapped so callers only have to handle IOException for corrupt
      // input.
      throw new IOException(exception);
    }
  }

}
