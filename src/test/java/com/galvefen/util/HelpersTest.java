/*
 * Checks the static helpers: conversion between hex strings, bytes and ints, XOR checksums, and
 * the log switches in L. The log test changes global switches, so an @After method puts them back
 * to their defaults after each test.
 */
package com.galvefen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @After
    public void restoreLogSwitches() {
        // The switches are static, so without this reset the log test would silence or expose
        // output in the tests that run after it.
        L.setDebug(true);
        L.setReadCardNoDebug(false);
    }

    @Test
    public void convertsHexBothWays() {
        // An odd-length string is read as if it had a leading 0, so ABC becomes 0A BC.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, CardReaderUtils.hexToByteArr("ABC"));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, CardReaderUtils.hexToByteArray("abc"));
        assertArrayEquals(new byte[0], CardReaderUtils.hexToByteArr(""));
        assertEquals("0ABC", CardReaderUtils.byteArray2HexString(new byte[] {0x0A, (byte) 0xBC}));
        // Arguments 1 and 2 give a single byte, so they act as start and end index here.
        assertEquals("BC", CardReaderUtils.byteArray2HexString(new byte[] {0x0A, (byte) 0xBC, 1}, 1, 2));
        assertEquals("0ABC", CardReaderUtils.bytesToHex(new byte[] {0x0A, (byte) 0xBC}, 0, 2));
        assertEquals("9F", CardReaderUtils.byte2HexString((byte) -97));
        // A single digit gets a leading zero, but 256 gives three digits with no padding.
        assertEquals("0A", CardReaderUtils.int2HexString(10));
        assertEquals("100", CardReaderUtils.int2HexString(256));
    }

    @Test
    public void readsHexNumbersWithOrWithoutPrefix() {
        assertEquals(31, CardReaderUtils.hexToInt("0x1F"));
        assertEquals(31, CardReaderUtils.hexToInt("1f"));
        assertEquals(0, CardReaderUtils.hexToInt("1G"));
        assertEquals(0, CardReaderUtils.hexToInt(""));
        // Eight F digits overflow into the sign bit, which gives -1.
        assertEquals(-1, CardReaderUtils.hexToInt("FFFFFFFF"));
        assertTrue(CardReaderUtils.isHex("0XaF"));
        assertFalse(CardReaderUtils.isHex("0x"));
        assertEquals((byte) -1, CardReaderUtils.hexToByte("FF"));
    }

    @Test
    public void xorsEveryByte() {
        assertEquals(0x02, CardReaderUtils.getBBC(new byte[] {0x01, 0x03}));
        assertEquals(0, CardReaderUtils.getBBC(new byte[0]));
        // Worked example: 0^3=03, 03^89=8A, 8A^18=92, 92^01=93.
        assertEquals((byte) 0x93, CardReaderUtils.getBBC(new byte[] {0, 3, (byte) 0x89, 0x18, 1}));
    }

    @Test
    public void silencesTheLogWithItsSwitches() {
        // L.d adds the thread name in brackets. dCardNo stays silent until its own switch is on.
        L.d("T", "shown");
        assertEquals("shown (" + Thread.currentThread().getName() + ".thread)",
                ShadowLog.getLogsForTag("T").get(0).msg);
        L.dCardNo("T", "card");
        assertEquals(1, ShadowLog.getLogsForTag("T").size());

        L.setReadCardNoDebug(true);
        L.dCardNo("T", "card");
        // With debug off, none of d, e or w logs, so only the two earlier entries remain.
        L.setDebug(false);
        L.d("T", "hidden");
        L.e("T", "hidden");
        L.w("T", "hidden");
        assertEquals(2, ShadowLog.getLogsForTag("T").size());
    }
}
