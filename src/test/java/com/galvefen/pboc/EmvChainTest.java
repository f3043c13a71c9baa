/*
 * Runs one card read end to end: the application list reply yields the AID, the selected
 * application's reply yields the PDOL, the PDOL drives the GPO command, and the GPO reply yields
 * the card number from tag 57. The other tests cover the order of PDOL values, card numbers
 * without a separator, and replies cut short.
 */
package com.galvefen.pboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmvChainTest {

    private static final String AID = "A000000333010101";
    private static final String LABEL = "500A50424F43204445424954";
    private static final String PDOL = "9F66049F02069F03069F1A0295055F2A029A039C019F3704DF6001";
    /**
     * Values for the first six PDOL entries in order: 4+6+6+2+5+2 bytes.
     */
    private static final String FIXED = "36000000" + "000000000001" + "000000000000" + "0156"
            + "0000000000" + "0156";
    private static final String TRACK2 = "6228480402564890018D49121200000000000F";

    @Test
    public void readsTheBankCardNumberFromTheCardsReplies() {
        String applications = "6F30840E325041592E5359532E4444463031A51EBF0C1B6119"
                + "4F08" + AID + LABEL + "870101" + "9000";
        String aid = new EMV_ENV(applications).getAIDVal();
        assertEquals(AID, aid);
        // Adding a 9F2A element after tag 87 leaves the AID unchanged.
        assertEquals(AID,
                new EMV_ENV(applications.replace("870101", "870101" + "9F2A024F00")).getAIDVal());

        String application = "6F3E8408" + aid + "A532" + LABEL + "870101" + "9F381B" + PDOL
                + "5F2D027A68" + "BF0C059F4D020B0A" + "9000";
        String pdol = new EMV_APP(application).getPDOLVal();
        assertEquals(PDOL, pdol);
        // The 5F50 element contains the byte 50, but tag50Value still takes only the value after
        // 500A.
        assertEquals(LABEL.substring(4),
                new EMV_APP(application.replace("870101", "870101" + "5F500450444F43")).tag50Value);

        String gpo = EMV_Utils.buildGetCardNoPkg(new EMV_PDOL(pdol));
        // Data is 34 bytes (0x22) across ten entries; with 83 22 in front it becomes 36 bytes
        // (0x24). Any six digits are accepted for 9A, then 9C=22, 9F37=11223344 and DF60=00.
        assertTrue(gpo, gpo.matches("80A80000248322" + FIXED + "\\d{6}" + "22" + "11223344" + "00"));

        // 8130 is the two-byte length form, giving 48 bytes. The card number is the track 2 digits
        // before D.
        String reply = "778130" + "82027C00" + "9F360200A1" + "5713" + TRACK2 + "9F1007070101039000009000";
        assertEquals("6228480402564890018", new EMV_GPO(reply).getBankCardNo());
        assertEquals("6228480402564890018",
                new EMV_GPO(reply.replace("9F1007", "9F4B0457021234" + "9F1007")).getBankCardNo());
        assertEquals("7C00", new EMV_GPO("7716" + "82027C00" + "5713" + TRACK2).tag82Value);
    }

    @Test
    public void placesDF60FirstOnlyWhenThePdolStartsWithIt() {
        // Values come out in PDOL order, so DF60's 00 comes first here and last in the next case.
        assertEquals("80A800000783050036000000",
                EMV_Utils.buildGetCardNoPkg(new EMV_PDOL("DF60019F6604")));
        assertEquals("80A8000007830536000000" + "00",
                EMV_Utils.buildGetCardNoPkg(new EMV_PDOL("9F6604DF6001")));
    }

    @Test
    public void takesSixteenDigitsWithoutASeparator() {
        // Tag 57 holds 20 digits with no D, so only the first 16 are returned. The next case has
        // no tag 57, which gives an empty string.
        assertEquals("6228480402564890",
                new EMV_GPO("7781" + "0C" + "570A" + "62284804025648901234").getBankCardNo());
        assertEquals("", new EMV_GPO("77810482027C00").getBankCardNo());
    }

    @Test
    public void keepsTheFieldsParsedBeforeTruncatedData() {
        // 9F10 declares 0x12 bytes but only 3 follow, so it stays null while the earlier tag 57 is
        // kept.
        EMV_GPO gpo = new EMV_GPO("778130" + "5713" + TRACK2 + "9F1012070101");
        assertEquals(TRACK2, gpo.tag57Value);
        assertNull(gpo.tag9F10Value);
        assertEquals("6228480402564890018", gpo.getBankCardNo());

        // The 6F template is cut short, so the field holds 30 and no AID is found.
        EMV_ENV env = new EMV_ENV("6F30840E325041592E" + "5359");
        assertEquals("30", env.tag6FValue);
        assertNull(env.getAIDVal());

        // 9F38 declares 0x1B bytes but only 3 follow, so the PDOL is null while tag 84 is kept.
        EMV_APP app = new EMV_APP("6F3E8408" + AID + "A532" + "9F381B9F6604");
        assertEquals(AID, app.tag84Value);
        assertNull(app.getPDOLVal());
    }
}
