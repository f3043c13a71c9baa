package com.galvefen.nfc.uartnfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.SerialPort;
import com.galvefen.util.CardReaderUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowSystemProperties;

/** The reader's side of a test run on the SerialPort stand-in, with reply frames per protocol. */
final class Board {

    private Board() {
    }

    static void reset() {
        SerialPort.deInit();
        SerialPort.REPLIES.clear();
        SerialPort.SENT.clear();
        CRCardReader.mbFirmWareChecked = false;
        CRCardReader.mstrFirmwareVersion = "";
    }

    /** Queues the reader's answers, one per frame sent; "" is a reader that says nothing. */
    static void reply(String... frames) {
        for (String frame : frames) {
            SerialPort.REPLIES.add(CardReaderUtils.hexToByteArr(frame));
        }
    }

    static String sent(int index) {
        return CardReaderUtils.byteArray2HexString(SerialPort.SENT.get(index));
    }

    static int sentCount() {
        return SerialPort.SENT.size();
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Job 1 on a driver: with ro.nuart.path and ro.nuart.power set, initCardReader powers the
     * given file and opens that port at 115200 8N1; deInitCardReader closes it and powers off.
     */
    static void opensAndClosesOnThePropertyPaths(CardReaderInferface reader, File power)
            throws IOException {
        ShadowSystemProperties.override("ro.nuart.path", "/dev/ttyS9");
        ShadowSystemProperties.override("ro.nuart.power", power.getPath());
        reader.initHwParam();
        SerialPort.deInit();
        reader.initCardReader();
        assertEquals("1", read(power));
        assertTrue(SerialPort.open);
        assertEquals("/dev/ttyS9", SerialPort.path);
        assertEquals(115200, SerialPort.baudRate);
        assertEquals(8, SerialPort.dataBits);
        assertEquals(1, SerialPort.stopBits);
        assertEquals('N', SerialPort.parity);

        reader.deInitCardReader();
        assertFalse(SerialPort.open);
        assertEquals("0", read(power));
    }

    /** CR reply: AA BB, length low and high, four command bytes, status, data, XOR check. */
    static String cr(String command, String status, String data) {
        String body = command + status + data;
        int length = body.length() / 2 + 1;
        return "AABB" + hex(length & 0xFF) + hex(length >> 8) + body + hex(xor(body));
    }

    /** FXW reply: AA, address 0, length (status and data), status, data, XOR check, BB. */
    static String fxw(String status, String data) {
        String body = "00" + hex((status + data).length() / 2) + status + data;
        return "AA" + body + hex(xor(body)) + "BB";
    }

    /** ICM reply: 0, length (status, data and check), status, data, XOR check. */
    static String icm(String status, String data) {
        String body = hex(data.length() / 2 + 2) + status + data;
        return "00" + body + hex(xor(body));
    }

    private static int xor(String hex) {
        return CardReaderUtils.getBBC(CardReaderUtils.hexToByteArr(hex)) & 0xFF;
    }

    private static String hex(int value) {
        return CardReaderUtils.int2HexString(value);
    }
}
