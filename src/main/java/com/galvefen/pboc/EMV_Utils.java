/*
 * Turns a parsed PDOL into the EMV GET PROCESSING OPTIONS command and provides a helper that steps
 * over one BER-TLV element. buildGetCardNoPkg appends a fixed-width filler for each tag the
 * EMV_PDOL matched. It then wraps the result in tag 83 and the 80A80000 header, adding a one-byte
 * length at each level.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EMV_Utils {

    /**
     * Fields carry no tags, so the card can split them only by order and width. The order here is
     * fixed, except DF60, which goes first when it led the PDOL and after 9F21 otherwise. Widths
     * are fixed too and ignore the length byte each Val holds.
     */
    public static String buildGetCardNoPkg(EMV_PDOL pdolData) {
        String pkgData = "";
        if (!TextUtils.isEmpty(pdolData.getTagDF60Val()) && pdolData.getTagDF60Index() == 0) {
            pkgData = pkgData + "00";
       }

        if (!TextUtils.isEmpty(pdolData.getTag9F66Val())) {
             pkgData = pkgData + "36000000";
        }

        if (!TextUtils.isEmpty(pdolData.getTag9F02Val())) {
             pkgData = pkgData + "000000000001";
        }

        if (!TextUtils.isEmpty(pdolData.getTag9F03Val())) {
            pkgData = pkgData + "000000000000";
        }

        if (!TextUtils.isEmpty(pdolData.getTag9F1AVal())) {
            pkgData = pkgData + "0156";
        }

        if (!TextUtils.isEmpty(pdolData.getTag95Val())) {
             pkgData = pkgData + "0000000000";
        }

        if (!TextUtils.isEmpty(pdolData.getTag5F2AVal())) {
            pkgData = pkgData + "0156";
        }

        if (!TextUtils.isEmpty(pdolData.getTag9AVal())) {
             // yyMMdd and HHmmss use the time of the call in the device's default time zone.
             SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
             Date currentTime = new Date();
             pkgData = pkgData + format.format(currentTime);
       }

       if (!TextUtils.isEmpty(pdolData.getTag9CVal())) {
             pkgData = pkgData + "22";
       }

       if (!TextUtils.isEmpty(pdolData.getTag9F37Val())) {
              pkgData = pkgData + "11223344";
       }

       if (!TextUtils.isEmpty(pdolData.getTag9F21Val())) {
            SimpleDateFormat format = new SimpleDateFormat("HHmmss");
            Date currentTime = new Date();
            pkgData = pkgData + format.format(currentTime);
       }

       if (!TextUtils.isEmpty(pdolData.getTagDF60Val()) && pdolData.getTagDF60Index() > 0) {
            pkgData = pkgData + "00";
       }

       if (!TextUtils.isEmpty(pdolData.getTagDF69Val())) {
           pkgData = pkgData + "00";
       }

       if (!TextUtils.isEmpty(pdolData.getTag9F4EVal())) {
          pkgData = pkgData + "0000000000000000000000000000000000000000";
       }

         L.d("EMV_Utils", "buildGetCardNoPkg " + pkgData);
         // Example: with only 9F66 present, data 36000000 is 4 bytes, giving 830436000000, which
         // is 6 bytes, so the result is 80A8000006830436000000; int2HexString gives more than two
         // digits above 0xFF.
         String pkgLenStr = CardReaderUtils.int2HexString(pkgData.length() / 2) + pkgData;
         pkgData = "83" + pkgLenStr;
         pkgLenStr = CardReaderUtils.int2HexString(pkgData.length() / 2) + pkgData;
         String retStr = "80A80000" + pkgLenStr;
         L.d("EMV_Utils", "buildGetCardNoPkg return pkg " + retStr);

         return retStr;
    }

    /**
     * Index after the unlisted BER-TLV element at i, for the flat scans of EMV_ENV, EMV_APP and
     * EMV_GPO: a template (tag bit 0x20) steps over its tag and length only, so its children are
     * scanned, and any other element over its value too. A 00 or FF padding byte is one byte.
     * Truncated data throws IndexOutOfBoundsException, which the scans catch.
     */
    static int skipUnlistedElement(byte[] data, int i) {
        int tag = data[i] & 0xFF;
        if (tag == 0x00 || tag == 0xFF) {
            return i + 1;
        }
        int next = i + 1;
        // When the tag's low five bits are all set, further tag bytes follow while bit 0x80 is
        // set; e.g. 9F 02 06 ends the tag at 02, reads length 6 and returns i + 9.
        if ((tag & 0x1F) == 0x1F) {
            while ((data[next] & 0x80) != 0) {
                next++;
            }
            next++;
        }
        int len = data[next++] & 0xFF;
        // Long-form length: the low seven bits count the big-endian length bytes that follow, so
        // 81 A0 gives 160.
        if (len > 0x80) {
            int count = len & 0x7F;
            len = 0;
            for (int k = 0; k < count; k++) {
                len = (len << 8) | (data[next++] & 0xFF);
            }
        }
        return (tag & 0x20) != 0 ? next : next + len;
    }

}
