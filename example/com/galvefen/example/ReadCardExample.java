package com.galvefen.example;

import com.android.SerialPort;
import com.galvefen.nfc.uartnfc.CRCardReader;
import com.galvefen.nfc.uartnfc.CardReaderInferface;
import com.galvefen.util.CardReaderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reads a card's number and one M1 block as an app would. Robolectric is the Android host; the
 * reader is played on the SerialPort stand-in by queuing its reply frames.
 * Run: mvn -B -ntp test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

    @Test
    public void readCard() {
        // The reader's part: firmware version "20221021", card number 8A6B3C2D, then block 4.
        SerialPort.REPLIES.add(CardReaderUtils.hexToByteArr(
                "AABB1500000004010000000000000000323032323130323105"));
        SerialPort.REPLIES.add(CardReaderUtils.hexToByteArr("AABB0A0000000502008A6B3C2DF7"));
        SerialPort.REPLIES.add(CardReaderUtils.hexToByteArr(
                "AABB160000008002000123456789ABCDEF0123456789ABCDEF82"));

        CardReaderInferface reader = new CRCardReader();
        reader.initHwParam();
        reader.initCardReader();
        String cardNo = reader.readCardNo();
        byte[] block = reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr("FFFFFFFFFFFF"));
        System.out.println("card number: " + cardNo);
        System.out.println("block 4: " + (block == null ? "none" : CardReaderUtils.byteArray2HexString(block)));
        reader.deInitCardReader();
    }
}
