/*
 * Holds the TypeSerializer implementations, each writing one value type to a DataOutput and
 * reading it back from a DataInput. Integer-like fields go through Extensions' 7-bit
 * variable-length encoding. Most serializers write a null value as zeros, but apart from dates the
 * readers give back a value, not null. Strings and byte segments carry a length prefix, and both
 * readers get their bytes through readBytes.
 */
package com.ixvara.screenconnect;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class TypeSerializers
{
	/**
	 * Reads exactly length bytes and returns an array of exactly that size; a length of 0 gives an
	 * empty array. The buffer starts at no more than 8192 bytes and doubles only once it is full,
	 * so a large declared length is not allocated before the data arrives. For example, length
	 * 20000 reads into 8192, then 16384, then min(20000, 32768) = 20000. readFully throws if the
	 * stream ends early.
	 */
	private static byte[] readBytes(DataInput stream, int length) throws IOException
	{
		if (length < 0)
		{
			throw new IOException("Invalid length: " + length);
		}

		byte[] bytes = new byte[Math.min(length, 8192)];
		int read = 0;
		while (read < length)
		{
			if (read == bytes.length)
			{
				// The long multiplication keeps the doubling from overflowing int near
				// Integer.MAX_VALUE, and the cap keeps the last growth from going past length.
				bytes = Arrays.copyOf(bytes, (int)Math.min(length, (long)bytes.length * 2));
			}

			int chunk = bytes.length - read;
			stream.readFully(bytes, read, chunk);
			read += chunk;
		}

		return bytes;
	}

	public static class ByteSerializer implements TypeSerializer<Byte>
	{
		public void serialize(DataOutput stream, Byte value) throws IOException
		{
			stream.writeByte(value);
		}

		public Byte deserialize(DataInput stream) throws IOException
		{
			return stream.readByte();
		}
	}

	public static class BooleanSerializer implements TypeSerializer<Boolean>
	{
		public void serialize(DataOutput stream, Boolean value) throws IOException
		{
			// A null Boolean goes out as false.
			stream.writeBoolean(value != null ? value : false);
		}

		public Boolean deserialize(DataInput stream) throws IOException
		{
			return stream.readBoolean();
		}
	}

	public static class CorePointSerializer implements TypeSerializer<CorePoint>
	{
		public void serialize(DataOutput stream, CorePoint value) throws IOException
		{
			// A null point goes out as (0, 0) and comes back as a point, not null.
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value.x);
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value.y);
		}

		public CorePoint deserialize(DataInput stream) throws IOException
		{
			return new CorePoint(Extensions.read7BitEncodedInt(stream), Extensions.read7BitEncodedInt(stream));
		}
	}

	public static class CoreSizeSerializer implements TypeSerializer<CoreSize>
	{
		public void serialize(DataOutput stream, CoreSize value) throws IOException
		{
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value.width);
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value.height);
		}

		public CoreSize deserialize(DataInput stream) throws IOException
		{
			return new CoreSize(Extensions.read7BitEncodedInt(stream), Extensions.read7BitEncodedInt(stream));
		}
	}

	public static class CoreRectSerializer implements TypeSerializer<CoreRect>
	{
		public void serialize(DataOutput stream, CoreRect value) throws IOException
		{
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value.x);
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value.y);
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value.width);
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value.height);
		}

		public CoreRect deserialize(DataInput stream) throws IOException
		{
			return new CoreRect(Extensions.read7BitEncodedInt(stream), Extensions.read7BitEncodedInt(stream), Extensions.read7BitEncodedInt(stream), Extensions.read7BitEncodedInt(stream));
		}
	}

	public static class DateSerializer implements TypeSerializer<Date>
	{
		/**
		 * Ticks are 100-nanosecond units (10000 per millisecond). Bit 62 is the UTC flag, and
		 * TicksMask keeps the 62 bits below it.
		 */
		private static final long TicksBetween0001And1970 = 621355968000000000L;
		private static final long TicksPerMillisecond = 10000;
		private static final long UtcFlag = 1L << 62;
		private static final long TicksMask = UtcFlag - 1;

		public void serialize(DataOutput stream, Date value) throws IOException
		{
			// Date(0) becomes 621355968000000000 with bit 62 set. Null becomes 0, which
			// deserialize turns back into null.
			long ticksWithUtcFlag = value == null ? 0 : (TicksBetween0001And1970 + value.getTime() * TicksPerMillisecond) | UtcFlag;

			// writeByte keeps only the low 8 bits of each shift, so the bytes go out least
			// significant first.
			stream.writeByte((int)ticksWithUtcFlag);
			stream.writeByte((int)(ticksWithUtcFlag >> 8));
			stream.writeByte((int)(ticksWithUtcFlag >> 16));
			stream.writeByte((int)(ticksWithUtcFlag >> 24));
			stream.writeByte((int)(ticksWithUtcFlag >> 32));
			stream.writeByte((int)(ticksWithUtcFlag >> 40));
			stream.writeByte((int)(ticksWithUtcFlag >> 48));
			stream.writeByte((int)(ticksWithUtcFlag >> 56));
		}

		public Date deserialize(DataInput stream) throws IOException
		{
			long ticksWithUtcFlag =
				stream.readUnsignedByte() |
				(((long)stream.readUnsignedByte()) << 8) |
				(((long)stream.readUnsignedByte()) << 16) |
				(((long)stream.readUnsignedByte()) << 24) |
				(((long)stream.readUnsignedByte()) << 32) |
				(((long)stream.readUnsignedByte()) << 40) |
				(((long)stream.readUnsignedByte()) << 48) |
				(((long)stream.readUnsignedByte()) << 56);

			// Masking drops the flag before the offset is subtracted, and the division truncates
			// ticks below one millisecond.
			return ticksWithUtcFlag == 0 ? null : new Date(((ticksWithUtcFlag & TicksMask) - TicksBetween0001And1970) / TicksPerMillisecond);
		}
	}

	public static class IntegerSerializer implements TypeSerializer<Integer>
	{
		public void serialize(DataOutput stream, Integer value) throws IOException
		{
			// A null Integer is written as 0 and read back as 0.
			Extensions.write7BitEncodedInt(stream, value == null ? 0 : value);
		}

		public Integer deserialize(DataInput stream) throws IOException
		{
			return Extensions.read7BitEncodedInt(stream);
		}
	}

	public static class LongSerializer implements TypeSerializer<Long>
	{
		public void serialize(DataOutput stream, Long value) throws IOException
		{
			Extensions.write7BitEncodedLong(stream, value == null ? 0 : value);
		}

		public Long deserialize(DataInput stream) throws IOException
		{
			return Extensions.read7BitEncodedLong(stream);
		}
	}

	public static class StringSerializer implements TypeSerializer<String>
	{
		public void serialize(DataOutput stream, String value) throws IOException
		{
			if (value == null)
			{
				// The single zero byte is decoded by the reader as the length prefix, so null does
				// not come back as null.
				stream.writeByte(0);
			}
			else
			{
				// The prefix counts UTF-8 bytes, not chars, so "é" has a prefix of 2.
				byte[] bytes = value.getBytes("UTF-8");
				Extensions.write7BitEncodedInt(stream, bytes.length);
				stream.write(bytes);
			}
		}

		public String deserialize(DataInput stream) throws IOException
		{
			byte[] bytes = readBytes(stream, Extensions.read7BitEncodedInt(stream));

			return new String(bytes, "UTF-8");
		}
	}

	public static class ByteArraySegmentSerializer implements TypeSerializer<ByteArraySegment>
	{
		public void serialize(DataOutput stream, ByteArraySegment value) throws IOException
		{
			if (value == null)
			{
				stream.writeByte(0);
			}
			else
			{
				// Only the count bytes starting at offset are written, and the reader puts them
				// into a new array.
				Extensions.write7BitEncodedInt(stream, value.count);
				stream.write(value.array, value.offset, value.count);
			}
		}

		public ByteArraySegment deserialize(DataInput stream) throws IOException
		{
			int length = Extensions.read7BitEncodedInt(stream);
			return new ByteArraySegment(readBytes(stream, length));
		}
	}

	public static class UUIDSerializer implements TypeSerializer<UUID>
	{
		public void serialize(DataOutput stream, UUID value) throws IOException
		{
			// Both the wire format and null handling are left to Extensions.
			Extensions.writeUUID(stream, value);
		}

		public UUID deserialize(DataInput stream) throws IOException
		{
			return Extensions.readUUID(stream);
		}
	}
}
