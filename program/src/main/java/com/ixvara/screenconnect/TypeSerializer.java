package com.ixvara.screenconnect;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes and reads one value type; MessageProcessor finds the public implementations in
 * TypeSerializers by their type argument.
 */
public interface TypeSerializer<T> {
    void serialize(DataOutput output, T value) throws IOException;

    T deserialize(DataInput input) throws IOException;
}
