/*
 * STAND-IN, not the real thing: the board's serial helper, with a low-frequency card reader
 * behind it. No machine here has either. A run plays the reader through arrive(); what the
 * library sent is kept in sent. Compiled for builds and tests only, never packaged: the board
 * supplies the real class.
 */
package com.android;

import java.util.ArrayList;
import java.util.List;

public class TmpSerialPortUtil {

    /** Every order sent while the port was open. */
    public final List<byte[]> sent = new ArrayList<>();
    public boolean open;
    public String path;
    public int baudRate;
    public int parity;

    private TmpSerialPortDataCallBack callBack;

    public void setSerialPortDataCallBack(TmpSerialPortDataCallBack callBack) {
        this.callBack = callBack;
    }

    public void initSerialPort(String path, int baudRate, int parity) {
        this.path = path;
        this.baudRate = baudRate;
        this.parity = parity;
        open = true;
    }

    public void sendOrder(byte[] data) {
        if (open) {
            sent.add(data.clone());
        }
    }

    public void closeSerialPort() {
        open = false;
    }

    /** The reader's side: bytes arriving on the port reach the callback set at that time. */
    public void arrive(byte[] data) {
        if (open && callBack != null) {
            callBack.onDataReceived(data, data.length);
        }
    }
}
