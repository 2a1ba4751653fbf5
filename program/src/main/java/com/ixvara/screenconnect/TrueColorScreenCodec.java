/*
 * Codes, stored as each row's first byte, naming its filter.
 */
package com.ixvara.screenconnect;

public interface TrueColorScreenCodec {

    byte RawFilterCode = 0;
    byte LeftFilterCode = 1;
    byte UpFilterCode = 2;
    byte AverageFilterCode = 3;
    byte PaethFilterCode = 4;

}
