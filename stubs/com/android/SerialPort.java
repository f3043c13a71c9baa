/*
 * STAND-IN, not the real thing: the board's static serial library, and the card reader device
 * that answers on the port. No machine here has either. A run plays the reader by queuing its
 * answers in REPLIES; every frame written is kept in SENT. Compiled for builds and tests only,
 * never packaged: the board supplies the real class.
 */
package com.android;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

public class SerialPort {

    /** The reader's answers, one per frame sent; an empty answer is a reader that says nothing. */
    public static final Deque<byte[]> REPLIES = new ArrayDeque<>();
    /** Every frame written while the port was open, one entry per sendData call. */
    public static final List<byte[]> SENT = new ArrayList<>();

    public static boolean open;
    public static String path;
    public static int baudRate;
    public static int flags;
    public static int dataBits;
    public static int stopBits;
    public static char parity;

    private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();
    private static int readPos;

    public static void init(String path, int baudRate, int flags, int dataBits, int stopBits, char parity) {
        SerialPort.path = path;
        SerialPort.baudRate = baudRate;
        SerialPort.flags = flags;
        SerialPort.dataBits = dataBits;
        SerialPort.stopBits = stopBits;
        SerialPort.parity = parity;
        open = true;
    }

    public static void deInit() {
        open = false;
        clearRecvCache();
    }

    public static void sendData(byte[] data, int offset, int length) {
        if (!open) {
            return;
        }
        SENT.add(Arrays.copyOfRange(data, offset, offset + length));
        byte[] answer = REPLIES.poll();
        if (answer != null) {
            RECEIVED.write(answer, 0, answer.length);
        }
    }

    /** Copies up to length received bytes into buffer at offset; returns how many, without waiting. */
    public static int recvData(byte[] buffer, int offset, int length, int timeout, int interval) {
        byte[] pending = RECEIVED.toByteArray();
        int count = Math.min(length, pending.length - readPos);
        System.arraycopy(pending, readPos, buffer, offset, count);
        readPos += count;
        return count;
    }

    public static void clearRecvCache() {
        RECEIVED.reset();
        readPos = 0;
    }

    /** Nothing waits to be sent here: sendData hands each frame over at once. */
    public static void clearSendCache() {
    }
}
