/*
 * Drives CRCardReader through SerialPort: each test queues the reader's reply frames with
 * Board.reply, calls one driver method, then checks the result and the exact frames sent, which
 * Board.sent returns in send order. Frames follow Board.cr: AA BB, a two-byte low-first length,
 * four command bytes, status, data and an XOR check over the bytes after the length. setUp resets
 * the port queues and the driver's static firmware fields before every test, because the version
 * that readCardNo records is static and chooses how later M1 calls talk to the card.
 */
package com.galvefen.nfc.uartnfc;

import static com.galvefen.nfc.uartnfc.Board.cr;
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
public class CRCardReaderTest {

    private static final String KEY = "FFFFFFFFFFFF";
    private static final String BLOCK = "000102030405060708090A0B0C0D0E0F";
    /** Version reply: 15 data bytes, the text "20221021" in bytes 7 to 14. */
    private static final String VERSION_20221021 = cr("00000401", "00", "00000000000000" + "3230323231303231");
    /**
     * Firmware version request: length 05 covers the four command bytes and the check, and the
     * check 05 is 04 XOR 01.
     */
    private static final String VERSION_FRAME = "AABB05000000040105";
    /**
     * Card number request, with check 05 XOR 02 = 07.
     */
    private static final String CARD_FRAME = "AABB05000000050207";
    /**
     * Card type request, with check 05 XOR 08 = 0D.
     */
    private static final String TYPE_FRAME = "AABB0500000005080D";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * setUp has already opened this reader's port, so tests only queue replies and call it.
     */
    private CRCardReader reader;

    @Before
    public void setUp() throws Exception {
        // Closes the port, empties both frame lists and zeroes the static firmware flag and
        // version, which would otherwise carry from one test into the next.
        Board.reset();
        reader = new CRCardReader();
        // Sends the power writes to a temporary file instead of a device path.
        reader.mGpioPowerPath = folder.newFile("value").getPath();
        reader.initCardReader();
    }

    @Test
    public void opensAndClosesOnTheConfiguredPaths() throws Exception {
        CardReaderInferface cr = new CRCardReader();
        // setUart(2) followed by initHwParam gives /dev/ttyS2, and a later setUart(7) changes
        // mUartPath on its own to /dev/ttyS3, with no second initHwParam.
        cr.setUart(2);
        cr.initHwParam();
        assertEquals("/dev/ttyS2", ((CRCardReader) cr).mUartPath);
        cr.setUart(7);
        assertEquals("/dev/ttyS3", ((CRCardReader) cr).mUartPath);

        Board.opensAndClosesOnThePropertyPaths(cr, folder.newFile("power"));
        // After deInitCardReader the driver returns "" even though a reply and a valid card frame
        // are queued.
        reply("", cr("00000502", "00", "11223344"));
        assertEquals("", cr.readCardNo());
    }

    @Test
    public void readsTheCardNumber() {
        // The first read asks for the firmware version before the card number; the empty first
        // reply answers that query, and the number still comes back as lowercase hex of the four
        // data bytes.
        reply("", cr("00000502", "00", "A1B2C3D4"));
        assertEquals("a1b2c3d4", reader.readCardNo());
        assertEquals(VERSION_FRAME, sent(0));
        assertEquals(CARD_FRAME, sent(1));

        // Later reads are queued the same way, with an empty answer ahead of the card frame, and
        // readM1CardNo and readCpuCardNo parse the reply as readCardNo does.
        reply("", cr("00000502", "00", "0A0B0C0D"));
        assertEquals("0a0b0c0d", reader.readM1CardNo());
        reply("", cr("00000502", "00", "01020304"));
        assertEquals("01020304", reader.readCpuCardNo());
        // Status 01 instead of 00 gives "" even though the data is well formed.
        reply("", cr("00000502", "01", "01020304"));
        assertEquals("", reader.readCardNo());
    }

    @Test
    public void ignoresTheSameCardUntilAnEmptyRead() {
        // A good version reply lets the firmware check pass, so the reads below send only the card
        // frame.
        reply(VERSION_20221021);
        reader.setIgnoreTheSameCard(true);
        reader.setIsReadIdNeedBeep(true);
        String card = cr("00000502", "00", "11223344");
        // The second read of the same number gives ""; the empty reply then gives "" and clears
        // the remembered card, so the fourth read reports 11223344 again.
        reply(card, card, "", card);
        assertEquals("11223344", reader.readCardNo());
        assertEquals("", reader.readCardNo());
        assertEquals("", reader.readCardNo());
        assertEquals("11223344", reader.readCardNo());
        // One version query plus four card reads: an empty reply is not retried here, and the beep
        // setting adds no frame on this reader.
        assertEquals(5, sentCount());
    }

    @Test
    public void readsAnM1BlockAfterAuthenticating() {
        // Under the older firmware an M1 read takes two exchanges: authenticate with command 00 00
        // 07 02, then read with 00 00 08 02.
        reply(cr("00000702", "00", ""), cr("00000802", "00", BLOCK));
        byte[] block = reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY));
        assertEquals(BLOCK, CardReaderUtils.byteArray2HexString(block));
        // Key type 0 becomes 60 and block 4 is sent as 04. The length 0D counts 4 command bytes,
        // type, block, 6 key bytes and the check, and the check is 07^02^60^04 = 61 because the
        // six FF key bytes cancel out.
        assertEquals("AABB0D00000007026004" + KEY + "61", sent(0));
        // The read names only the block, so its check is 08^02^04 = 0E.
        assertEquals("AABB06000000080204" + "0E", sent(1));

        // Key type 1 becomes 61, which turns the check into 60; a failed authentication returns
        // null without sending the read, so three frames are sent in all.
        reply(cr("00000702", "01", ""));
        assertNull(reader.readM1CardChunkData(1, 4, CardReaderUtils.hexToByteArr(KEY)));
        assertEquals("AABB0D00000007026104" + KEY + "60", sent(2));
        assertEquals(3, sentCount());
    }

    @Test
    public void writesAnM1BlockAfterAuthenticating() {
        // Authenticates, then writes with command 00 00 09 02, the block number and 16 data bytes;
        // length 16 hex is 22 bytes.
        reply(cr("00000702", "00", ""), cr("00000902", "00", ""));
        assertTrue(reader.writeM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY),
                CardReaderUtils.hexToByteArr(BLOCK)));
        assertEquals("AABB16000000090204" + BLOCK + "0F", sent(1));

        // Authentication passes but write status 06 gives false.
        reply(cr("00000702", "00", ""), cr("00000902", "06", ""));
        assertFalse(reader.writeM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY),
                CardReaderUtils.hexToByteArr(BLOCK)));
    }

    @Test
    public void usesTheOneCommandM1PathOnlyForFirmware20221021() {
        // Recording firmware 20221021 in the static field makes M1 calls send key and block
        // together in a single command.
        reply(VERSION_20221021, cr("00000502", "00", "11223344"));
        reader.readCardNo();
        assertEquals("20221021", CRCardReader.mstrFirmwareVersion);

        reply(cr("00008002", "00", BLOCK));
        byte[] block = reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY));
        assertEquals(BLOCK, CardReaderUtils.byteArray2HexString(block));
        // Command 00 00 80 02 reads in one exchange; it is sent(2) because the version and card
        // frames went first.
        assertEquals("AABB0D00000080026004" + KEY + "E6", sent(2));

        reply(cr("00007002", "00", ""));
        assertTrue(reader.writeM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY),
                CardReaderUtils.hexToByteArr(BLOCK)));
        // Command 00 00 70 02 carries key, block and data in one frame, 29 bytes by its length
        // field.
        assertEquals("AABB1D00000070026004" + KEY + BLOCK + "16", sent(3));
        // Null data returns false before anything is sent, so the count stays at four.
        assertFalse(reader.writeM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY), null));
        assertEquals(4, sentCount());

        // Board.reset also closes the port this reader opened, so the port is reopened directly
        // before the second run.
        Board.reset();
        SerialPort.init("/dev/ttyS1", 115200, 0, 8, 1, 'N');
        // Any other version, 20200101 here, falls back to the two-exchange authenticate and read.
        reply(cr("00000401", "00", "00000000000000" + "3230323030313031"), cr("00000502", "00", "11223344"));
        reader.readCardNo();
        assertEquals("20200101", CRCardReader.mstrFirmwareVersion);
        reply(cr("00000702", "00", ""), cr("00000802", "00", BLOCK));
        reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY));
        assertEquals("AABB0D00000007026004" + KEY + "61", sent(2));
    }

    @Test
    public void readsTheFirmwareVersion() {
        reply(VERSION_20221021);
        // The eight ASCII bytes from data offset 7 become the version text.
        assertEquals("20221021", reader.getNFCHWVersion());
        assertEquals(VERSION_FRAME, sent(0));

        // Data too short to hold that text comes back as its hex instead.
        reply(cr("00000401", "00", "0102030405060708"));
        assertEquals("0102030405060708", reader.getNFCHWVersion());
        // Status 05 gives "" even with the version text present.
        reply(cr("00000401", "05", "00000000000000" + "3230323231303231"));
        assertEquals("", reader.getNFCHWVersion());
    }

    @Test
    public void readsTheCardTypeAndAtqaSak() {
        // The data bytes 08 00 04 after the first four give M1_S50.
        reply(cr("00000508", "00", "00000000" + "080004" + "00"));
        assertEquals("M1_S50", reader.getCardType());
        assertEquals(TYPE_FRAME, sent(0));

        // 20 00 08 gives CPU; an unlisted 88 00 44 comes back as its three bytes in reverse order,
        // 440088.
        reply(cr("00000508", "00", "00000000" + "200008" + "00"));
        assertEquals("CPU", reader.getCardType());
        reply(cr("00000508", "00", "00000000" + "880044" + "00"));
        assertEquals("440088", reader.getCardType());

        // getAtqaSak returns the same three bytes reversed and sends the same frame as
        // getCardType, here the fourth frame sent.
        reply(cr("00000508", "00", "00000000" + "180002" + "00"));
        assertEquals("020018", reader.getAtqaSak());
        assertEquals(TYPE_FRAME, sent(3));
    }

    @Test
    public void retriesAfterABadStatusOrNoReplyThreeTimesAtMost() {
        // Status 01, then silence, then a good answer: the third try succeeds after three frames.
        reply(cr("00000508", "01", "00000000080004" + "00"), "", cr("00000508", "00", "00000000080004" + "00"));
        assertEquals("M1_S50", reader.getCardType());
        assertEquals(3, sentCount());

        // Three silent tries end the call with ""; the fourth, good reply is never read and is
        // cleared so it cannot answer the next call.
        reply("", "", "", cr("00000508", "00", "00000000080004" + "00"));
        assertEquals("", reader.getAtqaSak());
        assertEquals(6, sentCount());
        SerialPort.REPLIES.clear();

        // resetCpuCard keeps the same three-try limit and returns null once status 01, silence and
        // status 02 are used up.
        reply(cr("00001008", "01", "3B8F"), "", cr("00001008", "02", "3B8F"));
        assertNull(reader.resetCpuCard());
        assertEquals(9, sentCount());
    }

    @Test
    public void talksToACpuCard() {
        // A good reset returns the reply data as the card's answer; the request holds four data
        // bytes after command 00 00 10 08.
        reply(cr("00001008", "00", "3B8F8001"));
        assertArrayEquals(CardReaderUtils.hexToByteArr("3B8F8001"), reader.resetCpuCard());
        assertEquals("AABB09000000100" + "8B9CF1BB1C4", sent(0));

        // The status word, the last two data bytes, comes first in the result and the rest of the
        // data second, both as uppercase hex.
        reply(cr("00001102", "00", "6F1084" + "9000"));
        String[] answer = reader.CardCpuSendCosCmd(CardReaderUtils.hexToByteArr("00A4040000"));
        assertArrayEquals(new String[] {"9000", "6F1084"}, answer);
        // The COS command goes out unchanged after command 00 00 11 02.
        assertEquals("AABB0A0000001102" + "00A4040000" + "B3", sent(1));

        reply(cr("00001102", "00", "0102030405060708" + "9000"));
        // Spaces are removed before sending, and the whole reply data, status word included, is
        // returned.
        assertEquals("01020304050607089000", reader.operationAPDU("00 84 00 00 08"));
        assertEquals("AABB0A0000001102" + "0084000008" + "9F", sent(2));
        // A blank string returns null and sends nothing.
        assertNull(reader.operationAPDU("  "));
        assertEquals(3, sentCount());
    }

    @Test
    public void rejectsAReplyWhoseLengthFieldDoesNotFit() {
        // Writes 20 00 over the length field, more than the frame holds.
        String tooLong = "AABB2000" + cr("00001102", "00", "9000").substring(8);
        reply(tooLong);
        // Such a frame is refused: "" from operationAPDU and null from CardCpuSendCosCmd.
        assertEquals("", reader.operationAPDU("0084000008"));
        reply(tooLong);
        assertNull(reader.CardCpuSendCosCmd(CardReaderUtils.hexToByteArr("0084000008")));
        // A length of 4, too short for command, status and check, is refused as well.
        reply("AABB0400" + cr("00001102", "00", "9000").substring(8));
        assertEquals("", reader.operationAPDU("0084000008"));
    }

    @Test
    public void changesTheBaudRate() {
        // modifyBaudpara sends its argument as the single data byte of command 00 00 01 01, with
        // check 01^01^05 = 05.
        reply(cr("00000101", "00", ""));
        assertTrue(reader.modifyBaudpara(5));
        assertEquals("AABB06000000010105" + "05", sent(0));
        reply(cr("00000101", "01", ""));
        // Status 01 reports failure.
        assertFalse(reader.modifyBaudpara(5));
    }

    @Test
    public void sendsARawFrame() {
        // dirSendByte writes the given bytes unchanged and returns the reply as uppercase hex with
        // its AA 00 pair still in place.
        reply("AABB0300AA0001AB");
        assertEquals("AABB0300AA0001AB", reader.dirSendByte(CardReaderUtils.hexToByteArr(VERSION_FRAME)));
        assertEquals(VERSION_FRAME, sent(0));
        // Null or a one-byte array returns "".
        assertEquals("", reader.dirSendByte(null));
        assertEquals("", reader.dirSendByte(new byte[] {1}));
    }

    @Test
    public void escapesAndUnescapesAA() {
        // buildSendPkg takes length and body, puts AA BB in front, inserts 00 after an AA in the
        // body and appends the XOR of the bytes after the length: AA^01 = AB.
        assertEquals("AABB0300AA0001AB", CardReaderUtils.byteArray2HexString(
                reader.buildSendPkg(CardReaderUtils.hexToByteArr("0300AA01"))));
        // Here the check is AB^01 = AA, and that check byte is escaped too, so the frame ends AA
        // 00.
        assertEquals("AABB0300AB01AA00", CardReaderUtils.byteArray2HexString(
                reader.buildSendPkg(CardReaderUtils.hexToByteArr("0300AB01"))));

        // buildReceivePkg drops the 00 that follows an AA.
        assertEquals("AABB0300AA01AB", CardReaderUtils.byteArray2HexString(
                reader.buildReceivePkg(CardReaderUtils.hexToByteArr("AABB0300AA0001AB"))));
        // The first two bytes pass through as they are, so only the later AA 00 collapses to AA.
        assertEquals("AA00AA01AA", CardReaderUtils.byteArray2HexString(
                reader.buildReceivePkg(CardReaderUtils.hexToByteArr("AA00AA0001AA"))));

        // Card frames with an escaped AA in the data still parse once it is removed.
        reply("", cr("00000502", "00", "AA112233").replace("AA1122", "AA001122"));
        assertEquals("aa112233", reader.readCardNo());
        reply(cr("00000508", "00", "AA112233" + "080004" + "00").replace("AA112233", "AA00112233"));
        assertEquals("M1_S50", reader.getCardType());
    }
}
