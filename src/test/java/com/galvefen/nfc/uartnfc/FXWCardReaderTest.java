/*
 * Drives FXWCardReader through queued SerialPort replies built by Board.fxw: AA, address 00, a
 * length counting status and data, status, data, an XOR check over address through data, and BB.
 * Unlike the CR driver it sends no firmware query before a card read, and it sends a beep frame
 * after each card number it reports, which shifts the sent indexes when beeping is on. The M1 and
 * CPU reset calls retry at most three times on silence, a bad status, a cut frame or too little
 * data.
 */
package com.galvefen.nfc.uartnfc;

import static com.galvefen.nfc.uartnfc.Board.fxw;
import static com.galvefen.nfc.uartnfc.Board.reply;
import static com.galvefen.nfc.uartnfc.Board.sent;
import static com.galvefen.nfc.uartnfc.Board.sentCount;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvefen.util.CardReaderUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FXWCardReaderTest {

    private static final String KEY = "FFFFFFFFFFFF";
    private static final String BLOCK = "000102030405060708090A0B0C0D0E0F";
    /**
     * Card number request: length 03 for 25 26 00, and check 00 because 00^03^25^26^00 is zero.
     */
    private static final String CARD_FRAME = "AA000325260000BB";
    /**
     * Card type request: 00^02^03^26 = 27.
     */
    private static final String TYPE_FRAME = "AA0002032627BB";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FXWCardReader reader;

    @Before
    public void setUp() throws Exception {
        Board.reset();
        reader = new FXWCardReader();
        // Sends the power writes to a temporary file instead of the default device path.
        reader.powerPath = folder.newFile("value").getPath();
        reader.initCardReader();
    }

    @Test
    public void opensAndClosesOnTheConfiguredPaths() throws Exception {
        CardReaderInferface fxw = new FXWCardReader();
        fxw.initHwParam();
        // With no properties set, initHwParam keeps the default port and power file.
        assertEquals("/dev/ttyS1", ((FXWCardReader) fxw).uartPath);
        assertEquals("/sys/class/gpio/gpio1191/value", ((FXWCardReader) fxw).powerPath);

        Board.opensAndClosesOnThePropertyPaths(fxw, folder.newFile("power"));
        reply(fxw("00", "01A1B2C3D4"));
        // A closed reader gives "" even with a card frame queued.
        assertEquals("", fxw.readCardNo());
    }

    @Test
    public void readsTheCardNumber() {
        reply(fxw("00", "01A1B2C3D4"));
        // The first data byte is dropped, and the four after it come back as lowercase hex.
        assertEquals("a1b2c3d4", reader.readCardNo());
        // The card frame is the first one sent, since no firmware query comes before it.
        assertEquals(CARD_FRAME, sent(0));

        reply(fxw("00", "0101020304"));
        assertEquals("01020304", reader.readM1CardNo());
        reply(fxw("00", "010A0B0C0D"));
        assertEquals("0a0b0c0d", reader.readCpuCardNo());
        reply(fxw("01", "0101020304"));
        assertEquals("", reader.readCardNo());
        // The first eight bytes of a frame, cut before its check and end byte, also give "".
        reply(fxw("00", "0101020304").substring(0, 16));
        assertEquals("", reader.readCardNo());
    }

    @Test
    public void ignoresTheSameCardUntilAnEmptyReadAndBeepsOnANumber() {
        reader.setIgnoreTheSameCard(true);
        reader.setIsReadIdNeedBeep(true);
        String card = fxw("00", "0111223344");
        // Replies in order: card, answer to the beep, ignored card, empty read, card, answer to
        // the beep.
        reply(card, "", card, "", card, "");
        assertEquals("11223344", reader.readCardNo());
        // A reported number is followed by the beep frame.
        assertEquals("AA000389180193BB", sent(1));
        // The same card again gives "" and no beep; the empty read after it clears the remembered
        // card.
        assertEquals("", reader.readCardNo());
        assertEquals("", reader.readCardNo());
        assertEquals("11223344", reader.readCardNo());
        // Six frames: two reported reads with a beep each plus two reads with nothing reported,
        // the last frame being a beep.
        assertEquals(6, sentCount());
        assertEquals("AA000389180193BB", sent(5));
    }

    @Test
    public void readsAnM1Block() {
        // The first four reply data bytes are skipped and the 16 after them returned.
        reply(fxw("00", "11223344" + BLOCK));
        byte[] block = reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY));
        assertEquals(BLOCK, CardReaderUtils.byteArray2HexString(block));
        // One frame carries key type, block 04 and the key; length 0A counts the four bytes before
        // the key plus six key bytes.
        assertEquals("AA000A20000104" + KEY + "2FBB", sent(0));
    }

    @Test
    public void writesAnM1Block() {
        reply(fxw("00", ""));
        assertTrue(reader.writeM1CardChunkData(1, 4, CardReaderUtils.hexToByteArr(KEY),
                CardReaderUtils.hexToByteArr(BLOCK)));
        // Writing with key type 1 sends 02 in the byte that held 00 for the read, then block, key
        // and data.
        assertEquals("AA001A21020104" + KEY + BLOCK + "3CBB", sent(0));

        // Status 01, silence and status 02 use up three tries, giving false with four frames sent
        // in this test.
        reply(fxw("01", ""), "", fxw("02", ""));
        assertFalse(reader.writeM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY),
                CardReaderUtils.hexToByteArr(BLOCK)));
        assertEquals(4, sentCount());
    }

    @Test
    public void retriesAfterABadStatusOrNoReplyThreeTimesAtMost() {
        // Silence, then status 01, then a good reply: the block comes back on the third try.
        reply("", fxw("01", ""), fxw("00", "11223344" + BLOCK));
        byte[] block = reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY));
        assertEquals(BLOCK, CardReaderUtils.byteArray2HexString(block));
        assertEquals(3, sentCount());

        // A frame cut to 20 bytes and a reply with only three data bytes are retried too, and the
        // third answer succeeds at six frames.
        reply(fxw("00", "11223344" + BLOCK).substring(0, 40), fxw("00", "112233"),
                fxw("00", "11223344" + BLOCK));
        block = reader.readM1CardChunkData(0, 4, CardReaderUtils.hexToByteArr(KEY));
        assertEquals(BLOCK, CardReaderUtils.byteArray2HexString(block));
        assertEquals(6, sentCount());

        // Three failed tries end the reset with null, and the good reply queued fourth is never
        // read.
        reply(fxw("01", "3B8F"), "", fxw("02", "3B8F"), fxw("00", "3B8F"));
        assertNull(reader.resetCpuCard());
        assertEquals(9, sentCount());
    }

    @Test
    public void readsTheFirmwareVersion() {
        // Eleven leading data bytes are skipped and the next two are read as text, 56 32 giving
        // V2.
        reply(fxw("00", "0000000000000000000000" + "5632" + "00"));
        assertEquals("V2", reader.getNFCHWVersion());
        assertEquals("AA00018687BB", sent(0));

        // Two data bytes, too few for that layout, come back as hex.
        reply(fxw("00", "0102"));
        assertEquals("0102", reader.getNFCHWVersion());
        // Status 01 gives "".
        reply(fxw("01", "0000000000000000000000" + "5632" + "00"));
        assertEquals("", reader.getNFCHWVersion());
    }

    @Test
    public void readsTheCardTypeAndAtqaSak() {
        // Type data is matched as sent, not reversed: 040008 is M1_S50, a two-byte 0800 is CPU,
        // and an unlisted 440088 comes back unchanged.
        reply(fxw("00", "040008"));
        assertEquals("M1_S50", reader.getCardType());
        assertEquals(TYPE_FRAME, sent(0));
        reply(fxw("00", "0800"));
        assertEquals("CPU", reader.getCardType());
        reply(fxw("00", "440088"));
        assertEquals("440088", reader.getCardType());

        // getAtqaSak needs three data bytes; two give "" with no retry, so five frames were sent.
        reply(fxw("00", "020018"));
        assertEquals("020018", reader.getAtqaSak());
        assertEquals(TYPE_FRAME, sent(3));
        reply(fxw("00", "0400"));
        assertEquals("", reader.getAtqaSak());
        assertEquals(5, sentCount());
    }

    @Test
    public void talksToACpuCard() {
        reply(fxw("00", "3B8F8001"));
        assertArrayEquals(CardReaderUtils.hexToByteArr("3B8F8001"), reader.resetCpuCard());
        assertEquals("AA000327260002BB", sent(0));

        // Two leading data bytes are skipped; the status word comes first and the rest second, in
        // lowercase.
        reply(fxw("00", "0000" + "6F1084" + "9000"));
        String[] answer = reader.CardCpuSendCosCmd(CardReaderUtils.hexToByteArr("00A4040000"));
        assertArrayEquals(new String[] {"9000", "6f1084"}, answer);
        // The APDU length 05 goes before the APDU; length 08 counts 28, 00, 05 and five APDU
        // bytes.
        assertEquals("AA0008280005" + "00A4040000" + "85BB", sent(1));

        reply(fxw("00", "0000" + "0102030405060708" + "9000"));
        // Spaces are removed, and unlike the CR driver the status word is left off the result.
        assertEquals("0102030405060708", reader.operationAPDU("00 84 00 00 08"));
        assertEquals("AA0008280005" + "0084000008" + "A9BB", sent(2));

        reply(fxw("00", "0A0B0C0D"));
        // Type B sends 8D and the APDU length before the APDU, and returns all of the reply data
        // as lowercase hex.
        assertEquals("0a0b0c0d", reader.operationAPDUTypeB("0084000008"));
        assertEquals("AA00078D05" + "0084000008" + "03BB", sent(3));
        // A blank APDU returns null and sends nothing.
        assertNull(reader.operationAPDU(" "));
        assertEquals(4, sentCount());
    }

    @Test
    public void readsAnIdCard() {
        // resetIdCard returns the reply data as bytes.
        reply(fxw("00", "0102030405"));
        assertArrayEquals(CardReaderUtils.hexToByteArr("0102030405"), reader.resetIdCard());
        assertEquals("AA00018E8FBB", sent(0));

        reply(fxw("00", "0102030405060708"));
        assertEquals("0102030405060708", reader.readIdCardHwNo());
        assertEquals("AA00010E0FBB", sent(1));
        // Status 01 gives "" for the hardware number.
        reply(fxw("01", "0102030405060708"));
        assertEquals("", reader.readIdCardHwNo());
    }

    @Test
    public void controlsTheAntennaAndBeeper() {
        // No replies are queued, yet each call still sends its frame.
        reader.powerOnAntenna();
        reader.powerOffAntenna();
        reader.beep();
        assertEquals("AA00010203BB", sent(0));
        assertEquals("AA00010100BB", sent(1));
        assertEquals("AA000389180193BB", sent(2));
    }

    @Test
    public void sendsARawFrame() {
        // The raw reply is returned as uppercase hex exactly as received.
        reply("AA000100" + "01BB");
        assertEquals("AA00010001BB", reader.dirSendByte(CardReaderUtils.hexToByteArr(TYPE_FRAME)));
        assertEquals(TYPE_FRAME, sent(0));
        assertEquals("", reader.dirSendByte(null));
    }
}
