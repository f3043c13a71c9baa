/*
 * Parses a PDOL hex string into per-tag fields. The constructor and setPdolData both store the
 * string and run parsePdol, which walks the decoded bytes once from the start. At each offset it
 * tests the byte, or byte pair, against thirteen known tags. On a match it stores the hex of the
 * single byte after the tag (the length asked for) in that tag's Val field, sets its Len to 1 and
 * steps past both. EMV_Utils.buildGetCardNoPkg reads which Val fields are non-empty and where DF60
 * sat, so parsing must happen before it is called.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

public class EMV_PDOL {
    /**
     * Hex text last passed to the constructor or setPdolData; hexToByteArr gives an odd-length
     * string a leading 0 before parsing.
     */
    public String pdolData ;  // pdol data
    /**
     * Each Val field holds two hex digits: the PDOL length byte that follows the tag, not a value
     * read from a card; null means the tag was never matched.
     */
    public String tag9F66Val ;  // TTQ 終端交易屬性
    /**
     * Each Len field is 0 until its tag is matched and 1 afterwards, the count of length bytes
     * after the tag; parsePdol adds it to the tag width to step over the pair.
     */
    public int tag9F66Len ;
    public String tag9F02Val ;  // amount授權金額
    public int tag9F02Len ;
    public String tag9F03Val ;  // amount_other「其它」金額，一般為0
    public int tag9F03Len ;
    public String tag9F1AVal ;  // terminal_country 國家代碼 中國內地為0156
    public int tag9F1ALen ;
    public String tag95Val ;  // tvr TVR
    public int tag95Len ;
    public String tag5F2AVal ;  // transac_currency 交易幣種
    public int tag5F2ALen ;
    public String tag9AVal ;  // trans_date 交易日期
    public int tag9ALen ;
    public String tag9CVal ;  // trans_type 交易類型
    public int tag9CLen ;
    public String tag9F37Val ;  // transac_num 不可預知數
    public int tag9F37Len ;
    public String tagDF60Val ;  //PDOL相關數據;
    public int tagDF60Len ;
    /**
     * buildGetCardNoPkg puts DF60's filler first when this is 0 and after 9F21 when it is
     * positive.
     */
    public int tagDF60Index = -1 ; // DF60 在 PDOL 中的字節位置，未出現時為 -1
    public String tag9F21Val ;
    public int tag9F21Len ;
    public String tagDF69Val ;
    public int tagDF69Len ;
    public String tag9F4EVal ;
    public int tag9F4ELen ;

    /**
     * Parses at once, so the getters are filled when construction returns; a null string throws
     * from hexToByteArr and non-hex text throws NumberFormatException.
     */
    public EMV_PDOL(String pdoldata) {
        L.d("EMV_PDOL", "data " + pdoldata);
        this.pdolData = pdoldata ;
        parsePdol(this.pdolData) ;
    }

    /**
     * Advances i by tag width plus Len on a match and by one byte otherwise. Example: for 9F6604
     * 9F0206, i=0 matches 9F66, stores 04 and moves to 3; i=3 matches 9F02, stores 06 and moves to
     * 6, which ends the loop.
     */
    public final void parsePdol(String pdoldata) {
        byte[] pdoldataByte = CardReaderUtils.hexToByteArr(pdoldata);
        int pdoldataByteLen = pdoldataByte.length;
        L.d("EMV_PDOL", "bytesDataLen " +pdoldataByteLen + " data "+ pdoldata);
        String dataTmp = "";

        int i = 0;
        while (i < pdoldataByteLen) {
            // dataTmp is the hex of everything from i to the end, so its first two or four digits
            // are the tag at i and the next two its length byte.
            byte[] dataTmpByte = new byte[(pdoldataByteLen-i)];
            System.arraycopy(pdoldataByte, i, dataTmpByte, 0, dataTmpByte.length);
            dataTmp = CardReaderUtils.byteArray2HexString(dataTmpByte);
            dataTmp = dataTmp.toUpperCase();
            L.d("EMV_PDOL", "i = " + i + " dataTmp " + dataTmp);
            // Guards the two-byte tests so pdoldataByte[i + 1] is read only when a second byte
            // exists; the single-byte tags 95, 9A and 9C need no such check.
            boolean hasNext = i + 1 < pdoldataByteLen;
            if (hasNext && pdoldataByte[i] == (byte) 0x9F && pdoldataByte[i + 1] == (byte) 0x66) {//Tag 9F66
                // Six hex digits means a length byte follows the two-byte tag; when the tag ends
                // the data, the fields stay unset and on a first parse i moves past the tag alone,
                // since Len is still 0.
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("9F66".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tag9F66Len = 1;
                        this.tag9F66Val = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_9F66_len " + this.tag9F66Len);
                        L.d("EMV_PDOL", "tag_9F66 " + this.tag9F66Val);
                    }
                }
                i += this.tag9F66Len + 2;
            } else if (hasNext && pdoldataByte[i] == (byte) 0x9F && pdoldataByte[i + 1] == (byte) 0x02) {//Tag 9F02
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("9F02".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tag9F02Len = 1;
                        this.tag9F02Val = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_9F02_len " + this.tag9F02Len);
                        L.d("EMV_PDOL", "tag_9F02 " + this.tag9F02Val);
                    }
                }
                i += this.tag9F02Len + 2;
            } else if (hasNext && pdoldataByte[i] == (byte) 0x9F && pdoldataByte[i + 1] == (byte) 0x03) {//Tag 9F03
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("9F03".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tag9F03Len = 1;
                        this.tag9F03Val = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_9F03_len " + this.tag9F03Len);
                        L.d("EMV_PDOL", "tag_9F03 " + this.tag9F03Val);
                    }
                }
                i += this.tag9F03Len + 2;
            } else if (hasNext && pdoldataByte[i] == (byte) 0x9F && pdoldataByte[i + 1] == (byte) 0x1A) {//Tag 9F1A
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("9F1A".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tag9F1ALen = 1;
                        this.tag9F1AVal = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_9F1A_len " + this.tag9F1ALen);
                        L.d("EMV_PDOL", "tag_9F1A " + this.tag9F1AVal);
                    }
                }
                i += this.tag9F1ALen + 2;
            } else if (pdoldataByte[i] == (byte) 0x95) {//Tag 95
                // Single-byte tags need only four digits, tag plus length byte, and advance by Len
                // + 1.
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 4) {
                    if ("95".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        this.tag95Len = 1;
                        this.tag95Val = dataTmp.substring(2, 4);
                        L.d("EMV_PDOL", "tag_95_len " + this.tag95Len);
                        L.d("EMV_PDOL", "tag_95 " + this.tag95Val);
                    }
                }
                i += this.tag95Len + 1;
            } else if (hasNext && pdoldataByte[i] == (byte) 0x5F && pdoldataByte[i + 1] == (byte) 0x2A) {//Tag 5F2A
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("5F2A".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tag5F2ALen = 1;
                        this.tag5F2AVal = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_5F2A_len " + this.tag5F2ALen);
                        L.d("EMV_PDOL", "tag_5F2A " + this.tag5F2AVal);
                    }
                }
                i += this.tag5F2ALen + 2;
            } else if (pdoldataByte[i] == (byte) 0x9A) {//Tag 9A
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 4) {
                    if ("9A".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        this.tag9ALen = 1;
                        this.tag9AVal = dataTmp.substring(2, 4);
                        L.d("EMV_PDOL", "tag_9A_len " + this.tag9ALen);
                        L.d("EMV_PDOL", "tag_9A " + this.tag9AVal);
                    }
                }
                i += this.tag9ALen + 1;
            } else if (pdoldataByte[i] == (byte) 0x9C) {//Tag 9C
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 4) {
                    if ("9C".equalsIgnoreCase(dataTmp.substring(0, 2))) {
                        this.tag9CLen = 1;
                        this.tag9CVal = dataTmp.substring(2, 4);
                        L.d("EMV_PDOL", "tag_9C_len " + this.tag9CLen);
                        L.d("EMV_PDOL", "tag_9C " + this.tag9CVal);
                    }
                }
                i += this.tag9CLen + 1;
            } else if (hasNext && pdoldataByte[i] == (byte) 0x9F && pdoldataByte[i + 1] == (byte) 0x37) {//Tag 9F37
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("9F37".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tag9F37Len = 1;
                        this.tag9F37Val = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_9F37_len " + this.tag9F37Len);
                        L.d("EMV_PDOL", "tag_9F37 " + this.tag9F37Val);
                    }
                }
                i += this.tag9F37Len + 2;
            } else if (hasNext && pdoldataByte[i] == (byte) 0xDF && pdoldataByte[i + 1] == (byte) 0x60) {//Tag DF60
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("DF60".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tagDF60Len = 1;
                        this.tagDF60Val = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_DF60_len " + this.tagDF60Len);
                        L.d("EMV_PDOL", "tag_DF60 " + this.tagDF60Val);
                    }
                }
                // Records the offset of the DF60 tag even when no length byte followed it.
                this.tagDF60Index = i;
                i += this.tagDF60Len + 2;
            } else if (hasNext && pdoldataByte[i] == (byte) 0x9F && pdoldataByte[i + 1] == (byte) 0x21) {//Tag 9F21
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("9F21".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tag9F21Len = 1;
                        this.tag9F21Val = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_9F21_len " + this.tag9F21Len);
                        L.d("EMV_PDOL", "tag_9F21 " + this.tag9F21Val);
                    }
                }
                i += this.tag9F21Len + 2;
            } else if (hasNext && pdoldataByte[i] == (byte) 0xDF && pdoldataByte[i + 1] == (byte) 0x69) {//Tag DF69
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("DF69".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tagDF69Len = 1;
                        this.tagDF69Val = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_DF69_len " + this.tagDF69Len);
                        L.d("EMV_PDOL", "tag_DF69 " + this.tagDF69Val);
                    }
                }
                i += this.tagDF69Len + 2;
            } else if (hasNext && pdoldataByte[i] == (byte) 0x9F && pdoldataByte[i + 1] == (byte) 0x4E) {//Tag 9F4E
                if (!TextUtils.isEmpty(dataTmp) && dataTmp.length() >= 6) {
                    if ("9F4E".equalsIgnoreCase(dataTmp.substring(0, 4))) {
                        this.tag9F4ELen = 1;
                        this.tag9F4EVal = dataTmp.substring(4, 6);
                        L.d("EMV_PDOL", "tag_9F4E_len " + this.tag9F4ELen);
                        L.d("EMV_PDOL", "tag_9F4E " + this.tag9F4EVal);
                    }
                }
                i += this.tag9F4ELen + 2;
            } else {
                // Unmatched byte: step one byte so the scan can reach a later listed tag.
                i++;
            }
        }
    }

    public String getTag9F4EVal() {
        return tag9F4EVal;
    }

    public String getTag9F66Val() {
        return tag9F66Val;
    }

    public String getTag9F02Val() {
        return tag9F02Val;
    }

    public String getTag9F03Val() {
        return tag9F03Val;
    }

    public String getTag9F1AVal() {
        return tag9F1AVal;
    }

    public String getTag95Val() {
        return tag95Val;
    }

    public String getTag5F2AVal() {
        return tag5F2AVal;
    }

    public String getTag9AVal() {
        return tag9AVal;
    }

    public String getTag9CVal() {
        return tag9CVal;
    }

    public String getTag9F37Val() {
        return tag9F37Val;
    }

    public String getTagDF60Val() {
        return tagDF60Val;
    }

    public int getTagDF60Index() {
        return tagDF60Index;
    }

    public String getTag9F21Val() {
        return tag9F21Val;
    }

    public String getTagDF69Val() {
        return tagDF69Val;
    }

    /**
     * Reparses into the same fields without clearing them, so a tag present in earlier data but
     * absent from the new data keeps its old value, and tagDF60Index keeps its old offset.
     */
    public void setPdolData(String pdoldata) {
        this.pdolData = pdoldata;
        parsePdol(this.pdolData);
    }

    public String getPdolData() {
        return this.pdolData;
    }
}
