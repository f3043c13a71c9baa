/*
 * STAND-IN, not the real thing: the data callback of the board's serial helper
 * (TmpSerialPortUtil), through which bytes from the low-frequency reader reach the caller.
 * Compiled for builds and tests only, never packaged: the board supplies the real one.
 */
package com.android;

public interface TmpSerialPortDataCallBack {

    void onDataReceived(byte[] data, int size);
}
