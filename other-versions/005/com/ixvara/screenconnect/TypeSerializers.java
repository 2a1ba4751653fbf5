/*
 * Writes and reads values of several types to and from DataOutput and DataInput, one nested
 * TypeSerializer per type. Integers, longs and the coordinates of rectangles, sizes and points go
 * through the 7-bit encoded helpers in Extensions. Strings and byte buffers are written as a 7-bit
 * encoded byte count followed by the bytes, and both read their bytes through the shared readBytes
 * helper. Dates are fixed eight-byte tick values. Null handling differs per type, and several
 * types read a written null back as a zero or empty value, not as null.
 */
package com.ixvara.screenconnect;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class TypeSerializers {

    private static final int ReadChunkSize = 8192;

    // Reads the given number of bytes, growing the result only as data arrives
    private static byte[] readBytes(DataInput reader, int byteCount) throws IOException {
        if (byteCount < 0) {
            throw new IOException("Invalid byte count: " + byteCount);
        }
        // Capacity and chunk are capped at ReadChunkSize, so a large declared count from the
        // stream allocates no more than the bytes actually read. A truncated stream fails in
        // readFully first. With 20000 bytes the loop reads 8192, 8192, then 3616. A count of 0
        // skips the loop and returns an empty array.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(byteCount, ReadChunkSize));
        byte[] chunk = new byte[Math.min(byteCount, ReadChunkSize)];
        int remaining = byteCount;
        while (remaining > 0) {
            int count = Math.min(remaining, chunk.length);
            reader.readFully(chunk, 0, count);
            output.write(chunk, 0, count);
            remaining -= count;
        }
        return output.toByteArray();
    }

    public static class DateSerializer implements TypeSerializer<Date> {

        /**
         * Ticks are 100-nanosecond units, 10000 per millisecond, counted from year 0001 rather
         * than from the Java epoch.
         */
        private static final long TicksBetween0001And1970 = 621355968000000000L;
        private static final long TicksPerMillisecond = 10000L;
        private static final long UtcFlag = 1L << 62;
        /**
         * Masks off bit 62 and bit 63, leaving only the tick count.
         */
        private static final long TicksMask = UtcFlag - 1L;

        @Override
        public void serialize(DataOutput writer, Date value) throws IOException {
            // Null is written as 0, which deserialize maps back to null. Otherwise, Date(0) gives
            // 621355968000000000 with bit 62 set, and one millisecond later adds 10000 ticks.
            long longValue = (value == null
                    ? 0L
                    : (TicksBetween0001And1970 + value.getTime() * TicksPerMillisecond)
                    // Set the UTC flag
                    | UtcFlag);
            // The eight bytes are written least significant first. Each writeByte keeps only the
            // low 8 bits of the shifted value.
            writer.writeByte((int) longValue);
            writer.writeByte((int) (longValue >> 8));
            writer.writeByte((int) (longValue >> 16));
            writer.writeByte((int) (longValue >> 24));
            writer.writeByte((int) (longValue >> 32));
            writer.writeByte((int) (longValue >> 40));
            writer.writeByte((int) (longValue >> 48));
            writer.writeByte((int) (longValue >> 56));
        }

        @Override
        public Date deserialize(DataInput reader) throws IOException {
            // readUnsignedByte gives 0 to 255, so the ORs pick up no sign bits. The casts to long
            // are needed because shifting an int by 32 or more wraps the shift distance and would
            // corrupt the upper bytes.
            long longValue = reader.readUnsignedByte() |
                    ((long) reader.readUnsignedByte() << 8) |
                    ((long) reader.readUnsignedByte() << 16) |
                    ((long) reader.readUnsignedByte() << 24) |
                    ((long) reader.readUnsignedByte() << 32) |
                    ((long) reader.readUnsignedByte() << 40) |
                    ((long) reader.readUnsignedByte() << 48) |
                    ((long) reader.readUnsignedByte() << 56);
            return longValue == 0
                    ? null
                    : new Date(((longValue & TicksMask) - TicksBetween0001And1970) / TicksPerMillisecond);
        }

    }

    public static class ByteBufferSerializer implements TypeSerializer<ByteBuffer> {

        @Override
        public void serialize(DataOutput writer, ByteBuffer value) throws IOException {
            if (value == null) {
                // A null is written as a zero count. It reads back as an empty buffer, not as
                // null.
                writer.writeByte(0);
            } else {
                Extensions.write7BitEncodedInt(writer, value.count);
                writer.write(value.buffer, value.offset, value.count);
            }
        }

        @Override
        public ByteBuffer deserialize(DataInput reader) throws IOException {
            int byteCount = Extensions.read7BitEncodedInt(reader);
            // Skips readBytes for an empty payload.
            if (byteCount == 0) {
                return new ByteBuffer(byteCount);
            }
            byte[] bytes = readBytes(reader, byteCount);
            return new ByteBuffer(bytes, 0, bytes.length);
        }

    }

    public static class StringSerializer implements TypeSerializer<String> {

        @Override
        public void serialize(DataOutput writer, String value) throws IOException {
            if (value == null) {
                // As with ByteBuffer, a null string reads back as an empty string.
                writer.writeByte(0);
            } else {
                // The count is of UTF-8 bytes, not characters, so a string with multibyte
                // characters writes a count larger than its length().
                byte[] bytes = value.getBytes("UTF-8");
                Extensions.write7BitEncodedInt(writer, bytes.length);
                writer.write(bytes);
            }
        }

        @Override
        public String deserialize(DataInput reader) throws IOException {
            int byteCount = Extensions.read7BitEncodedInt(reader);
            byte[] bytes = readBytes(reader, byteCount);
            return new String(bytes, "UTF-8");
        }

    }

    public static class CoreRectSerializer implements TypeSerializer<CoreRect> {

        @Override
        public void serialize(DataOutput writer, CoreRect value) throws IOException {
            // The field order x, y, width, height must match deserialize.
            Extensions.write7BitEncodedInt(writer, value.x);
            Extensions.write7BitEncodedInt(writer, value.y);
            Extensions.write7BitEncodedInt(writer, value.width);
            Extensions.write7BitEncodedInt(writer, value.height);
        }

        @Override
        public CoreRect deserialize(DataInput reader) throws IOException {
            // Java evaluates constructor arguments left to right, so the four reads fill x, y,
            // width and height in the order they were written.
            return new CoreRect(
                    Extensions.read7BitEncodedInt(reader),
                    Extensions.read7BitEncodedInt(reader),
                    Extensions.read7BitEncodedInt(reader),
                    Extensions.read7BitEncodedInt(reader));
        }

    }

    public static class CoreSizeSerializer implements TypeSerializer<CoreSize> {

        @Override
        public void serialize(DataOutput writer, CoreSize value) throws IOException {
            Extensions.write7BitEncodedInt(writer, value.width);
            Extensions.write7BitEncodedInt(writer, value.height);
        }

        @Override
        public CoreSize deserialize(DataInput reader) throws IOException {
            return new CoreSize(
                    Extensions.read7BitEncodedInt(reader),
                    Extensions.read7BitEncodedInt(reader));
        }

    }

    public static class CorePointSerializer implements TypeSerializer<CorePoint> {

        @Override
        public void serialize(DataOutput writer, CorePoint value) throws IOException {
            Extensions.write7BitEncodedInt(writer, value.x);
            Extensions.write7BitEncodedInt(writer, value.y);
        }

        @Override
        public CorePoint deserialize(DataInput reader) throws IOException {
            return new CorePoint(
                    Extensions.read7BitEncodedInt(reader),
                    Extensions.read7BitEncodedInt(reader));
        }

    }

    public static class UUIDSerializer implements TypeSerializer<UUID> {

        @Override
        public void serialize(DataOutput writer, UUID value) throws IOException {
            Extensions.writeUUID(writer, value);
        }

        @Override
        public UUID deserialize(DataInput reader) throws IOException {
            return Extensions.readUUID(reader);
        }

    }

    public static class ByteSerializer implements TypeSerializer<Byte> {

        @Override
        public void serialize(DataOutput writer, Byte value) throws IOException {
            writer.writeByte(value);
        }

        @Override
        public Byte deserialize(DataInput reader) throws IOException {
            return reader.readByte();
        }

    }

    public static class BooleanSerializer implements TypeSerializer<Boolean> {

        @Override
        public void serialize(DataOutput writer, Boolean value) throws IOException {
            // A null value is written as false.
            writer.writeBoolean(value != null && value);
        }

        @Override
        public Boolean deserialize(DataInput reader) throws IOException {
            return reader.readBoolean();
        }

    }

    public static class LongSerializer implements TypeSerializer<Long> {

        @Override
        public void serialize(DataOutput writer, Long value) throws IOException {
            // A null value is written as 0, and deserialize returns 0 rather than null.
            Extensions.write7BitEncodedLong(writer, value == null ? 0 : value);
        }

        @Override
        public Long deserialize(DataInput reader) throws IOException {
            return Extensions.read7BitEncodedLong(reader);
        }

    }

    public static class IntegerSerializer implements TypeSerializer<Integer> {

        @Override
        public void serialize(DataOutput writer, Integer value) throws IOException {
            // As with LongSerializer, a null value is written as 0 and reads back as 0.
            Extensions.write7BitEncodedInt(writer, value == null ? 0 : value);
        }

        @Override
        public Integer deserialize(DataInput reader) throws IOException {
            return Extensions.read7BitEncodedInt(reader);
        }

    }

}
