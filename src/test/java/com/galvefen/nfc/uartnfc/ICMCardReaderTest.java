/*
 * Drives ICMCardReader through queued SerialPort replies built by Board.icm. Requests start with
 * two zero bytes, then a length counting command, data and check, the command, the data, and an
 * XOR check over length through data; replies start with a single zero byte. In these tests a
 * reply passes only when its status equals the request's command byte. The driver sends neither a
 * firmware query nor a beep frame, and getCardType and getAtqaSak reuse the card read request.
 */
package com.galvefen.nfc.uartnfc;

import static com.galvefen.nfc.uartnfc.Board.icm;
import static com.galvefen.nfc.uartnfc.Board.reply;
import static com.galvefen.nfc.uartnfc.Board.sent;
import static com.galvefen.nfc.uartnfc.Board.sentCount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.SerialPort;
import com.galvefen.util.CardReaderUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ICMCardReaderTest {

    private static final String KEY = "FFFFFFFFFFFF";
    private static final String BLOCK = "000102030405060708090A0B0C0D0E0F";
    /**
     * Card read request: command 03 with one data byte 00, length 03, and check 03^03^00 = 00.
     */
    private static final String CARD_FRAME = "000003030000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ICMCardReader reader;

    @Before
    public void setUp() throws Exception {
        Board.reset();
        reader = new ICMCardReader();
        reader.powerPath = folder.newFile("value").getPath();
        reader.initCardReader();
    }

    @Test
    public void opensAndClosesOnTheConfiguredPaths() throws Exception {
        CardReaderInferface icm = new ICMCardReader();
        icm.initHwParam();
        assertEquals("/dev/ttyS1", ((ICMCardReader) icm).uartPath);

        Board.opensAndClosesOnThePropertyPaths(icm, folder.newFile("power"));
        reply(icm("03", "040008A1B2C3D4"));
        assertEquals("", icm.readCardNo());
    }

    @Test
    public void readsTheCardNumber() {
        // Status 03 matches the command; three type bytes are skipped and the next four come back
        // as lowercase hex.
        reply(icm("03", "040008A1B2C3D4"));
        assertEquals("a1b2c3d4", reader.readCardNo());
        assertEquals(CARD_FRAME, sent(0));

        reply(icm("03", "04000801020304"));
        assertEquals("01020304", reader.readM1CardNo());
        reply(icm("03", "0400080A0B0C0D"));
        assertEquals("0a0b0c0d", reader.readCpuCardNo());
        // Status 04 instead of 03 gives "".
        reply(icm("04", "04000801020304"));
        assertEquals("", reader.readCardNo());
    }

    @Test
    public void ignoresTheSameCardUntilAnEmptyRead() {
        reader.setIgnoreTheSameCard(true);
        reader.setIsReadIdNeedBeep(true);
        String card = icm("03", "04000811223344");
        // Card, same card, silence, card give the number, "", "" and the number again; four frames
        // show that no beep frame was sent.
        reply(card, card, "", card);
        assertEquals("11223344", reader.readCardNo());
        assertEquals("", reader.readCardNo());
        assertEquals("", reader.readCardNo());
        assertEquals("11223344", reader.readCardNo());
        assertEquals(4, sentCount());
    }

    @Test
    public void readsAnM1Block() {
        // Status 04 matches the block read command 04.
        reply(icm("04", BLOCK));
        byte[] block = reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY));
        assertEquals(BLOCK, CardReaderUtils.byteArray2HexString(block));
        // Key type 0 goes out as 00 with block 04 and the key; the check is 0A^04^00^04 = 0A
        // because the six FF bytes cancel.
        assertEquals("00000A040004" + KEY + "0A", sent(0));
    }

    @Test
    public void writesAnM1Block() {
        // Write command 05 with key type 01; length 1A is 26 bytes: command, type, block, 6 key,
        // 16 data and the check.
        reply(icm("05", ""));
        assertTrue(reader.writeM1CardChunkData(1, 4, CardReaderUtils.hexToByteArr(KEY),
                CardReaderUtils.hexToByteArr(BLOCK)));
        assertEquals("00001A050104" + KEY + BLOCK + "1A", sent(0));

        // Status 01, silence and status 02 use up three tries: false, with four frames sent in
        // this test.
        reply(icm("01", ""), "", icm("02", ""));
        assertFalse(reader.writeM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY),
                CardReaderUtils.hexToByteArr(BLOCK)));
        assertEquals(4, sentCount());
    }

    @Test
    public void retriesAfterABadStatusNoReplyOrShortLengthThreeTimesAtMost() {
        // Silence, then a wrong status, then a good reply: the block comes back on the third try.
        reply("", icm("01", BLOCK), icm("04", BLOCK));
        byte[] block = reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY));
        assertEquals(BLOCK, CardReaderUtils.byteArray2HexString(block));
        assertEquals(3, sentCount());

        // Replacing the zero byte and length with 00 20 leaves a length larger than the frame
        // holds.
        String tooLong = "0020" + icm("04", BLOCK).substring(4);
        // Two oversized frames and silence end the read with null at six frames, and the unread
        // good frame is cleared.
        reply(tooLong, tooLong, "", icm("04", BLOCK));
        assertNull(reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY)));
        assertEquals(6, sentCount());
        SerialPort.REPLIES.clear();

        // Status 21 answers the reset command 20 wrongly, so it counts as a failure like 01.
        reply(icm("21", "0102"), "", icm("01", "3B8F"));
        assertNull(reader.resetCpuCard());
        assertEquals(9, sentCount());
    }

    @Test
    public void readsTheFirmwareVersion() {
        // Version status 1F; the request's length 02 counts command and check, and 02^1F = 1D.
        reply(icm("1F", "010203"));
        assertEquals("010203", reader.getNFCHWVersion());
        assertEquals("0000021F1D", sent(0));
        reply(icm("20", "010203"));
        assertEquals("", reader.getNFCHWVersion());
    }

    @Test
    public void readsTheCardTypeAndAtqaSak() {
        // The first three data bytes are matched as sent: 040008 is M1_S50, 080099 is CPU, and an
        // unlisted 440088 comes back unchanged.
        reply(icm("03", "040008112233"));
        assertEquals("M1_S50", reader.getCardType());
        assertEquals(CARD_FRAME, sent(0));
        reply(icm("03", "080099112233"));
        assertEquals("CPU", reader.getCardType());
        reply(icm("03", "440088112233"));
        assertEquals("440088", reader.getCardType());

        // getAtqaSak returns those three bytes as they are and sends the card read request again,
        // the fourth frame sent.
        reply(icm("03", "020018112233"));
        assertEquals("020018", reader.getAtqaSak());
        assertEquals(CARD_FRAME, sent(3));
    }

    @Test
    public void talksToACpuCard() {
        // Reset is command 20 with one data byte, so its check is 03^20^52 = 71.
        reply(icm("20", "3B8F8001"));
        assertArrayEquals(CardReaderUtils.hexToByteArr("3B8F8001"), reader.resetCpuCard());
        assertEquals("000003205271", sent(0));

        // Reply status 21; the status word comes first and the rest second, lowercase; the
        // request's length 07 counts command, five APDU bytes and check.
        reply(icm("21", "6F1084" + "9000"));
        String[] answer = reader.CardCpuSendCosCmd(CardReaderUtils.hexToByteArr("00A4040000"));
        assertArrayEquals(new String[] {"9000", "6f1084"}, answer);
        assertEquals("00000721" + "00A4040000" + "86", sent(1));
        // A single data byte cannot hold a status word, so the result is null.
        reply(icm("21", "90"));
        assertNull(reader.CardCpuSendCosCmd(CardReaderUtils.hexToByteArr("00A4040000")));

        // operationAPDU keeps the status word, and its frame is sent(3) because the refused call
        // also sent one.
        reply(icm("21", "0102030405060708" + "9000"));
        assertEquals("01020304050607089000", reader.operationAPDU("00 84 00 00 08"));
        assertEquals("00000721" + "0084000008" + "AA", sent(3));
        // A wrong status gives null, while a silent reader gives "".
        reply(icm("6E", "0000"));
        assertNull(reader.operationAPDU("0084000008"));
        assertEquals("", reader.operationAPDU("0084000008"));
    }

    @Test
    public void sendsARawFrame() {
        // The raw reply is returned as uppercase hex exactly as received.
        reply("0005" + "1F010203" + "1C");
        assertEquals("00051F0102031C", reader.dirSendByte(CardReaderUtils.hexToByteArr(CARD_FRAME)));
        assertEquals(CARD_FRAME, sent(0));
        assertEquals("", reader.dirSendByte(null));
    }
}
