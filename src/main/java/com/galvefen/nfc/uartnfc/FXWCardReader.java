/*
 * Drives a card reader module over a serial port by building byte frames, sending them, and
 * parsing the hex-string replies. The hardware paths come from system properties in initHwParam.
 * initCardReader powers the module and opens the port, and it must run before any command method;
 * deInitCardReader reverses both steps. Each command method clears the port caches, sends one
 * frame and reads one reply, and some of them retry up to three times. Only readCardNo carries
 * state from one call to the next, through lastCardNo, which it shares with readM1CardNo and
 * readCpuCardNo because those two delegate to it.
 */
package com.galvefen.nfc.uartnfc;

import android.text.TextUtils;
import android.util.Log;

import com.android.SerialPort;
import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Each frame sent is 0xAA, address 0, a length byte L, L bytes starting with the command code, one
 * check byte, then 0xBB, so a frame is always L + 5 bytes long. Replies use the same layout with a
 * status byte at index 3, where 0 means success. Parsers read the reply as a hex string, so byte n
 * sits at characters 2n to 2n+2 and L sits at characters 4 to 6.
 */
public class FXWCardReader implements CardReaderInferface {

    /**
     * This default is used only when the ro.nuart.power property is empty or cannot be read.
     * initCardReader writes "1" to this file and deInitCardReader writes "0".
     */
    public String powerPath = "/sys/class/gpio/gpio1191/value";
    /**
     * This default serial device is replaced in initHwParam when ro.nuart.path is set. It is read
     * only when initCardReader opens the port.
     */
    public String uartPath = "/dev/ttyS1";

    /**
     * Holds the card number from the previous readCardNo call, lowercased, or "" when that call
     * found no card. It drives the duplicate check in readCardNo.
     */
    public String lastCardNo = "";
    public boolean readIdNeedBeep = false;
    /**
     * When true, readCardNo returns "" for a card that matches the previous non-empty read, so a
     * card left on the reader is reported only once.
     */
    public boolean ignoreTheSameCard = false;

    @Override
    public void setUart(int uart) {
    }

    /**
     * Reads the two hardware paths through reflection on android.os.SystemProperties, because that
     * class is not public API. Call it before initCardReader, or the default paths are used.
     */
    @Override
    public void initHwParam(){
        Class<?> c = null;
        String path = "";
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            path = (String) (get.invoke(null, "ro.nuart.path"));
            // An empty or missing property leaves the field default in place, so a device without
            // these properties still gets /dev/ttyS1 and the default GPIO file.
            if(!TextUtils.isEmpty(path)) {
                uartPath = path;
            }
            L.d("FXWCardReader", "UART_NFC_PATH : "  + uartPath);
        }catch(Exception e){
            L.d("FXWCardReader", "UART_NFC_PATH : "  + e.getMessage());
        }

        // The power property has its own try block, so a failure while reading the path property
        // does not stop the power path from being set.
        try {
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            path = (String) (get.invoke(null, "ro.nuart.power"));
            if(!TextUtils.isEmpty(path)) {
                powerPath = path;
            }

            L.d("FXWCardReader", "UART_NFC_POWER : " + powerPath);
        }catch(Exception e){
            L.d("FXWCardReader", "UART_NFC_POWER : "  + e.getMessage());
        }
    }

    /**
     * Powers the module before the serial port is opened; deInitCardReader closes the port first
     * and then cuts power, which is the reverse order.
     */
    @Override
    public void initCardReader() {
        File fPower = new File(powerPath);
        // If the power file does not exist, writeStringToFile does nothing, and the port is still
        // opened.
        writeStringToFile(fPower,"1");

        // Opens the port at 115200 baud with 8 data bits, 1 stop bit and no parity. Every command
        // method below depends on this call having run.
        SerialPort.init(uartPath, 115200, 0, 8, 1, 'N');
    }

    /**
     * Writes value to the file only if the file already exists, so it never creates a file. An
     * IOException is printed and swallowed, so callers cannot tell whether the write worked.
     */
    public final void writeStringToFile(File output_path, String value) {
        if (!output_path.exists()) return;
        try (FileWriter outfile = new FileWriter(output_path)) {
            outfile.write(value);
            outfile.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the port before writing "0" to the power file. This is the reverse of the order used
     * in initCardReader.
     */
    @Override
    public void deInitCardReader() {
        SerialPort.deInit();
        File fPower = new File(powerPath);
        writeStringToFile(fPower,"0");
    }

    @Override
    public void setIsReadIdNeedBeep(boolean bNeedBeep) {
        readIdNeedBeep = bNeedBeep;
    }

    @Override
    public boolean getIsReadIdNeedBeep() {
        return readIdNeedBeep;
    }

    @Override
    public void setIgnoreTheSameCard(boolean bIgnore) {
        this.ignoreTheSameCard = bIgnore;
    }

    @Override
    public boolean getIgnoreTheSameCard() {
        return this.ignoreTheSameCard;
    }

    /**
     * Sends a fixed 8-byte frame with command 0x89. The reply is only logged and never checked, so
     * a failed beep goes unnoticed. readCardNo calls this after a successful read when
     * readIdNeedBeep is set.
     */
    @Override
    public void beep() {
        byte[] sendBuff = new byte[8];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 3;
        sendBuff[3] = (byte) 0x89;
        sendBuff[4] = (byte) 0x18;
        sendBuff[5] = (byte) 1;
        sendBuff[6] = (byte) 0x93;
        sendBuff[7] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        // Both caches are cleared before each send, so leftover bytes from an earlier exchange are
        // not read back as this command's reply. Every command method here follows the same
        // pattern.
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        L.d("FXWCardReader", "beep  cmd " + CardReaderUtils.byteArray2HexString(sendBuff));
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 80, 10);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
        }
        L.d("FXWCardReader", "beep  res " + strRecv);
    }

    /**
     * Sends one card-search frame with command 0x25 and accepts only a reply whose first four
     * bytes are AA 00 06 00, that is L = 6 and status 0. It returns bytes 5 to 8 of that reply as
     * 8 lowercase hex characters, or "" when there is no card or the reply has another form. There
     * is a single attempt and no retry.
     */
    @Override
    public String readCardNo() {
        String cardNum = "";
        byte[] sendBuff = new byte[8];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 3;
        sendBuff[3] = 0x25;
        sendBuff[4] = 0x26;
        sendBuff[5] = 0;
        sendBuff[6] = 0;
        sendBuff[7] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        L.dCardNo("FXWCardReader", "readCardNo sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 80, 10);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
        }
        L.dCardNo("FXWCardReader", "readCardNo recvbuff len " + len + " res " + strRecv);

        // Eighteen hex characters cover reply bytes 0 to 8, which is the last byte the card number
        // needs.
        if (!TextUtils.isEmpty(strRecv) && strRecv.length() >= 18) {
            String cardType = strRecv.substring(0, 8);
            if (cardType.equals("AA000600")) {
                // Characters 10 to 18 are reply bytes 5 to 8, so byte 4 is skipped. For a reply
                // that begins AA0006000011223344, the card number is "11223344".
                cardNum = strRecv.substring(10, 18);
            }
        }

        if (!TextUtils.isEmpty(cardNum)) {
            cardNum = cardNum.toLowerCase();
        }

        L.dCardNo("FXWCardReader", "readCardNo cardNum " + cardNum);
        // The duplicate check needs both values to be non-empty. When a repeat is ignored, the
        // method returns before lastCardNo is updated or a beep is sent.
        if (!TextUtils.isEmpty(lastCardNo) && !TextUtils.isEmpty(cardNum) && lastCardNo.equals(cardNum)) {
            if (ignoreTheSameCard)
                return "";
        }
        // An empty result also overwrites lastCardNo. After one read with no card, the same card
        // is reported again even when ignoreTheSameCard is set.
        lastCardNo = cardNum;
        // The beep sends a second command on the same port before this method returns, so a read
        // with beeping enabled does two exchanges.
        if (readIdNeedBeep && !TextUtils.isEmpty(cardNum)) {
            beep();
        }
        L.dCardNo("FXWCardReader", "readCardNo return cardNum " + cardNum);
        return cardNum;
    }

    /**
     * Sends a fixed 6-byte frame with command 0x0E. It returns reply bytes 4 to 11 as 16 hex
     * characters when the status byte is 0, otherwise "". There is no retry, and the case of the
     * result is left as byteArray2HexString gives it.
     */
    @Override
    public String readIdCardHwNo() {
        String cardNum = "";

        byte[] sendBuff = new byte[6];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 1;
        sendBuff[3] = 14;
        sendBuff[4] = 15;
        sendBuff[5] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        L.d("FXWCardReader", "readIdCardHwNo sendData " + CardReaderUtils.byteArray2HexString(sendBuff));
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 150, 10);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
        }
        L.d("FXWCardReader", "readIdCardHwNo recvData " + strRecv);
        // More than 10 hex characters means at least 6 bytes were received, so reading recvbuff[3]
        // stays within this reply.
        if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
            byte stateByte = recvbuff[3]; //00成功
            L.d("FXWCardReader", "readIdCardHwNo stateByte " + stateByte);
            // The result is taken only when the reply is longer than 24 hex characters, so reply
            // bytes 4 to 11 exist and a shorter successful reply still yields "".
            if (stateByte == 0 && strRecv.length() > (8 + 16)) {
                cardNum = strRecv.substring(8, 8+16);
            }
        }
        L.d("FXWCardReader", "readIdCardHwNo idCardNo " + cardNum);

        return cardNum;
    }

    /**
     * Uses the same search command as readCardNo, so it shares lastCardNo and the duplicate and
     * beep rules.
     */
    @Override
    public String readM1CardNo() {
        return readCardNo();
    }

    /**
     * Reads one block or sector. Byte 4 of the frame is 0x00 when readType is 0 and 0x02 for any
     * other value, and sectorOrblock is cut to one byte. The frame is sent up to three times, and
     * a retry happens on no reply, a nonzero status or a malformed reply. On success it returns
     * the data bytes; after three failures it returns null.
     */
    @Override
    public byte[] readM1CardChunkData(int readType, int sectorOrblock, byte[] sectorPass) {
        L.d("FXWCardReader", "readM1CardChunkData mode " + readType + " chunk " + sectorOrblock + " key " + CardReaderUtils.byteArray2HexString(sectorPass));

        byte[] returnBuff = null;

        // With a 6-byte key the frame is 15 bytes: L = 10, the key at indexes 7 to 12, the check
        // byte at 13 and 0xBB at 14.
        byte[] sendBuff = new byte[9 + sectorPass.length];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = (byte) (4 + sectorPass.length);
        sendBuff[3] = 0x20;
        sendBuff[4] = (byte) (readType == 0 ? 0x00 : 0x02);
        sendBuff[5] = 1;
        sendBuff[6] = (byte) sectorOrblock;
        System.arraycopy(sectorPass, 0, sendBuff, 7, sectorPass.length);
        // The check byte is computed by getBBC over indexes 1 to length-3, which covers the
        // address, L, the command and the key, and leaves out the start byte and the last two
        // slots.
        byte[] tempBBC = Arrays.copyOfRange(sendBuff, 1, sendBuff.length - 2);
        sendBuff[sendBuff.length - 2] = CardReaderUtils.getBBC(tempBBC);
        sendBuff[sendBuff.length - 1] = (byte) 0xBB;

        byte[] recvbuff = new byte[1024];
        String strRecv = "";
        int i;
        // i is declared outside the loop because the check after the loop reads it: it stays below
        // 3 only when a break happened.
        for (i = 0; i < 3; i++) {
            L.d("FXWCardReader", "readM1CardChunkData " + i + " sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendBuff, 0, sendBuff.length);
            int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 200, 10);
            // On an empty read strRecv is not reset, so the log after three failures shows the
            // last reply that was received, if any.
            if (len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
                L.d("FXWCardReader", "readM1CardChunkData " + i + " recvData " + strRecv);
            } else {
                continue;
            }
            // Status is read before any length check. This relies on len > 0 giving at least 4
            // bytes; a shorter reply would throw in substring.
            int stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
            L.d("FXWCardReader", "readM1CardChunkData time " + i + " stateByte " + Integer.toHexString(stateByte));
            if (stateByte != 0) {
                Log.e("FXWCardReader", "!!!!! readM1CardChunkData time " + i + " error !!!!!");
                continue;
            }
            String str_len = strRecv.substring(4, 6);
            String result1;
            // The data length is L minus 5, because L also counts the status byte and four more
            // bytes before the data, which starts at byte 8 (hex character 16). For example, L =
            // 0x15 = 21 gives 16 data bytes at characters 16 to 48.
            int dataLen = CardReaderUtils.hexToInt(str_len) - 5;
            if (strRecv.length() > (14) && dataLen >= 0 && strRecv.length() >= 16 + dataLen * 2) {
                result1 = strRecv.substring(16, 16 + dataLen * 2);
            } else {
                Log.e("FXWCardReader", "!!!!! readM1CardChunkData  " + i + " len stateByte " + Integer.toHexString(stateByte) + " error !!!!!  strRecv " + strRecv);
                continue;
            }
            L.d("FXWCardReader", "readM1CardChunkData str_len " + str_len
                    + "(" + Integer.toHexString(CardReaderUtils.hexToInt(str_len)) + ") len " + Integer.toHexString(dataLen) + " res " + result1);

            // The expected hex length is L * 2 + 10, since the three header bytes and the check
            // and end bytes add 5 bytes to L. For L = 21 that is 52 characters. A mismatch is only
            // logged, and the data is still returned.
            int allLen = CardReaderUtils.hexToInt(str_len) * 2 + 10;
            L.d("FXWCardReader", "readM1CardChunkData allLen " + allLen + " length " + strRecv.length());
            if (allLen != strRecv.length()) {
                L.e("FXWCardReader", "readM1CardChunkData package length error !");
            }
            // break runs only after a valid parse, so returnBuff is non-null whenever i is less
            // than 3.
            returnBuff = CardReaderUtils.hexToByteArr(result1);
            L.d("FXWCardReader", "readM1CardChunkData returnBuff " + CardReaderUtils.byteArray2HexString(returnBuff, returnBuff.length) + " returnBuff " + returnBuff.length);
            break;
        }//循环

        // i reaches 3 only when all three tries failed: no reply, a nonzero status, a reply of 14
        // chars or fewer, or one with L under 5 or shorter than L says.
        if (i == 3) {
            Log.e("FXWCardReader", "readM1CardChunkData error time " + i + " recvData " + strRecv);
            return null;
        }

        return returnBuff;

    }

    /**
     * Writes sectorData to one block or sector, using the same mode and address encoding as
     * readM1CardChunkData with command 0x21. It returns true on the first reply with status 0 and
     * false after three attempts with no reply or a nonzero status.
     */
    @Override
    public boolean writeM1CardChunkData(int writeType, int sectorOrblock, byte[] sectorPass, byte[] sectorData) {
        L.d("FXWCardReader", "writeM1CardChunkData mode " + writeType + " chunk " + sectorOrblock + " key " +
                CardReaderUtils.byteArray2HexString(sectorPass) + " chunkData " + CardReaderUtils.byteArray2HexString(sectorData)
        );


        // With a 6-byte key and 16 bytes of data the frame is 31 bytes: L = 26, the key at indexes
        // 7 to 12, the data at 13 to 28, the check byte at 29 and 0xBB at 30.
        byte[] sendBuff = new byte[9 + sectorPass.length + sectorData.length];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = (byte) (4 + sectorPass.length + sectorData.length);
        sendBuff[3] = 0x21;
        sendBuff[4] = (byte) (writeType == 0 ? 0x00 : 0x02);
        sendBuff[5] = 1;
        sendBuff[6] = (byte) sectorOrblock;
        System.arraycopy(sectorPass, 0, sendBuff, 7, sectorPass.length);
        // The data is placed right after the key, so its offset depends on sectorPass.length; the
        // key is not fixed at 6 bytes.
        System.arraycopy(sectorData, 0, sendBuff, 7 + sectorPass.length, sectorData.length);
        byte[] tempBBC = Arrays.copyOfRange(sendBuff, 1, sendBuff.length - 2);
        sendBuff[sendBuff.length - 2] = CardReaderUtils.getBBC(tempBBC);
        sendBuff[sendBuff.length - 1] = (byte) 0xBB;

        byte[] recvbuff = new byte[1024];
        String strRecv = "";
        int i;
        for (i = 0; i < 3; i++) {
            L.d("FXWCardReader", "writeM1CardChunkData " + i + " sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendBuff, 0, sendBuff.length);
            int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 200, 10);
            if (len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
                L.d("FXWCardReader", "writeM1CardChunkData " + i + " recvData " + strRecv);
            } else {
                continue;
            }
            // The raw signed byte is read directly from the buffer, not from the hex string, so
            // only an exact 0 counts as success.
            int stateByte = recvbuff[3];

            L.d("FXWCardReader", "writeM1CardChunkData stateByte " + stateByte);

            if (stateByte == 0) {
                return true;
            } else {
                Log.e("FXWCardReader", "!!!! writeM1CardChunkData " + i + " error !!!! " + "strRecv " + strRecv);
                continue;
            }
        }
        if (i == 3) {
            Log.e("FXWCardReader", "writeM1CardChunkData error recvData " + strRecv);
            return false;
        }
        return true;
    }

    /**
     * Sends command 0x86 once. On status 0 it takes every reply byte from index 4 up to the check
     * byte. If that hex string is at least 28 characters long, it is reduced to two characters
     * decoded from version bytes 11 and 12; otherwise the full hex string is returned. It returns
     * "" when there is no reply or the status is nonzero.
     */
    @Override
    public String getNFCHWVersion() {
        String version = "";
        byte[] sendBuff = new byte[6];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 1;
        sendBuff[3] = (byte) 0x86;
        sendBuff[4] = (byte) 0x87;
        sendBuff[5] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        L.d("FXWCardReader", "getNFCHWVersion sendData " + CardReaderUtils.byteArray2HexString(sendBuff));
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 80, 10);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
            L.d("FXWCardReader", "getNFCHWVersion recvData " + strRecv);
        }
        // More than 14 hex characters means at least 8 bytes, so version_byte below has at least 2
        // bytes.
        if (strRecv.length() > 14) {
            int statebyte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
            if (statebyte == 0) {
                // len - 6 bytes starting at index 4 ends just before the check byte and 0xBB. For
                // a 20-byte reply that is bytes 4 to 17, 14 bytes or 28 hex characters.
                byte[] version_byte = new byte[len - 6];
                System.arraycopy(recvbuff, 4, version_byte, 0, version_byte.length);
                version = CardReaderUtils.byteArray2HexString(version_byte, version_byte.length);
                L.e("FXWCardReader", "getNFCHWVersion version len " + version.length());
                if (!TextUtils.isEmpty(version)) {
                    if (version.length() >= 28) {
                        // Each pair of hex characters is turned into its character code, so "41"
                        // gives 65, which is 'A'. These are reply bytes 15 and 16.
                        char letter1 = (char) CardReaderUtils.hexToInt(version.substring(22, 24));
                        char letter2 = (char) CardReaderUtils.hexToInt(version.substring(24, 26));
                        version = "" + letter1 + "" + letter2;
                    }

                }
            }
        }
        L.e("FXWCardReader", "getNFCHWVersion version " + version);
        return version;
    }

    /**
     * Sends command 0x03 and classifies the card from the ATQA and, when present, the SAK in the
     * reply. It returns "" when no usable reply arrives in three attempts or when an ATQA-only
     * reply has an unknown value, and the raw 6-character code when an ATQA plus SAK reply matches
     * no known pair.
     */
    @Override
    public String getCardType() {
        String cardType = "";
        byte[] sendBuff = new byte[7];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 2;
        sendBuff[3] = 0x03;
        sendBuff[4] = 0x26;
        sendBuff[5] = 0x27;
        sendBuff[6] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        // A retry happens only when the reply is too short or L is neither 3 nor 4; every
        // recognized reply, known or unknown, breaks out of the loop.
        for (int j = 0; j < 3; j++) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendBuff, 0, sendBuff.length);
            L.d("FXWCardReader", "getCardType " + j + " sendData " + CardReaderUtils.byteArray2HexString(sendBuff));
            int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 80, 10);
            if (len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
                L.d("FXWCardReader", "getCardType " + j + " recvData len " + strRecv.length() + " " + strRecv);
            }
            // On an empty read strRecv keeps the previous attempt's text, so that text is parsed
            // again.
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 14) {
                L.d("FXWCardReader", "getCardType recvData card " + strRecv);
                int pkgLen = CardReaderUtils.hexToInt(strRecv.substring(4, 6));
                L.d("FXWCardReader", "getCardType recvData pkgLen " + pkgLen);
                // L = 3 is status plus a 2-byte ATQA, found at hex characters 8 to 12.
                if (pkgLen == 3) {
                    // ATQA only
                    String strType = strRecv.substring(8, 12);
                    L.d("FXWCardReader", "getCardType recvData strType " + strType);
                    // The ATQA values 0400 and 0200 both map to "M1", and 0800 maps to "CPU". Any
                    // other value breaks with cardType still "".
                    if (strType.equals("0400") || strType.equals("0200")) {
                        cardType = "M1";
                        break;
                    } else if (strType.equals("0800")) {
                        cardType = "CPU";
                        break;
                    } else {
                        break;
                    }
                } else if (pkgLen == 4) {
                    // ATQA and SAK
                    String strType, strAtqa, strSak;
                    strAtqa = strRecv.substring(8, 12);
                    strSak = strRecv.substring(12, 14);
                    strType = strAtqa + strSak;
                    L.d("FXWCardReader", "getCardType recvData strType " + strType);
                    // L = 4 adds a SAK byte at characters 12 to 14. The specific pairs are tested
                    // before the general CPU test, so 040028 returns "CPU_M1" even though its SAK
                    // matches the 28 used for CPU cards.
                    if (strType.equals("040008")) {
                        cardType = "M1_S50";
                        break;
                    } else if (strType.equals("020008") || strType.equals("020018")) {
                        cardType = "M1_S70";
                        break;
                    } else if (strType.equals("040028")) {
                        cardType = "CPU_M1";
                        break;
                    } else if (strType.equals("080020") ||
                            strType.equals("080028")
                            || strType.equals("040020")
                            || strAtqa.equals("0800")
                    ) {
                        // The last term in the CPU test matches ATQA 0800 with any SAK, so every
                        // 0800 reply with L = 4 returns "CPU".
                        cardType = "CPU";
                        break;
                    } else {
                        // unknown type: return the raw ATQA/SAK code
                        cardType = strType;
                        break;
                    }
                } else
                    continue;
            }
        }//循环

        L.e("FXWCardReader", "getCardType cardType " + cardType);
        return cardType;
    }

    /**
     * Sends the same request frame as getCardType but returns the raw code: 6 hex characters of
     * ATQA followed by SAK when L = 4. It returns "" for an ATQA-only reply or when three attempts
     * give nothing usable.
     */
    @Override
    public String getAtqaSak() {
        String codeAtqaSak = "";
        byte[] sendBuff = new byte[7];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 2;
        sendBuff[3] = 0x03;
        sendBuff[4] = 0x26;
        sendBuff[5] = 0x27;
        sendBuff[6] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        for (int j = 0; j < 3; j++) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendBuff, 0, sendBuff.length);
            L.d("FXWCardReader", "getAtqaSak " + j + " sendData " + CardReaderUtils.byteArray2HexString(sendBuff));
            int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 80, 10);
            if (len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
                L.d("FXWCardReader", "getAtqaSak " + j + " recvData len " + strRecv.length() + " " + strRecv);
            }
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 14) {
                L.d("FXWCardReader", "getAtqaSak recvData card " + strRecv);
                int pkgLen = CardReaderUtils.hexToInt(strRecv.substring(4, 6));
                L.d("FXWCardReader", "getAtqaSak recvData pkgLen " + pkgLen);
                // An ATQA-only reply ends the retries without a result, because the code needs a
                // SAK.
                if (pkgLen == 3) {
                    // ATQA only
                    break;
                } else if (pkgLen == 4) {
                    // ATQA and SAK
                    String strAtqa, strSak;
                    strAtqa = strRecv.substring(8, 12);
                    strSak = strRecv.substring(12, 14);
                    // Reply bytes 4 and 5 (ATQA) and byte 6 (SAK) are joined into a string such as
                    // "040008".
                    codeAtqaSak = strAtqa + strSak;
                    L.d("FXWCardReader", "getAtqaSak recvData strType " + codeAtqaSak);
                    break;
                }
            }
        }//循环

        L.e("FXWCardReader", "getAtqaSak codeAtqaSak " + codeAtqaSak);
        return codeAtqaSak;
    }

    /**
     * Sends command 0x02 once with a 300 value in place of the 80 used by most commands. The reply
     * is only logged, so the caller gets no success signal.
     */
    @Override
    public void powerOnAntenna() {
        byte[] sendBuff = new byte[6];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 1;
        sendBuff[3] = 0x02;

        sendBuff[4] = 0x03;
        sendBuff[5] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        L.d("FXWCardReader", "powerOnAntenna sendData " + CardReaderUtils.byteArray2HexString(sendBuff));
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 300, 10);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
        }
        L.d("FXWCardReader", "powerOnAntenna recvData " + strRecv);

    }

    /**
     * Sends command 0x01. As with powerOnAntenna, the reply is logged and never checked.
     */
    @Override
    public void powerOffAntenna() {
        byte[] sendBuff = new byte[6];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 1;
        sendBuff[3] = 0x01;

        sendBuff[4] = 0x00;
        sendBuff[5] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        L.d("FXWCardReader", "powerOffAntennaCmd sendData " + CardReaderUtils.byteArray2HexString(sendBuff));
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 300, 10);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
        }
        L.d("FXWCardReader", "powerOffAntennaCmd recvData " + strRecv);

    }

    /**
     * Uses the same search as readCardNo, so a CPU card number goes through the same duplicate and
     * beep rules.
     */
    @Override
    public String readCpuCardNo() {
        return readCardNo();
    }

    /**
     * Sends command 0x27 up to three times. On the first reply with status 0 it returns reply
     * bytes 4 up to the check byte, so len - 6 bytes. After three failures it returns null.
     */
    @Override
    public byte[] resetCpuCard() {
        byte[] returnCpuByte = null;
        byte[] sendBuff = new byte[8];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 3;
        sendBuff[3] = 0x27;
        sendBuff[4] = 0x26;
        sendBuff[5] = 0;
        sendBuff[6] = 2;
        sendBuff[7] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";

        int j;
        for (j = 0; j < 3; j++) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendBuff, 0, sendBuff.length);
            L.d("FXWCardReader", "resetCpuCard sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));
            int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 100, 10);
            if (len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
            }
            L.d("FXWCardReader", "resetCpuCard recvData " + strRecv);
            // The status starts at 1, so a missing reply or one of 10 hex characters or fewer
            // counts as a failure, not a success.
            int stateByte = 1;
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
                stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                L.d("FXWCardReader", "resetCpuCard stateByte " + Integer.toHexString(stateByte));
            }
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10 && stateByte == 0) {
                L.d("FXWCardReader", "resetCpuCard SUCCESS " + j + " res " + strRecv);
                // A reply longer than 10 hex characters has at least 6 bytes, so len - 6 is never
                // negative here.
                byte[] buff = new byte[len - 6];
                System.arraycopy(recvbuff, 4, buff, 0, buff.length);
                L.d("FXWCardReader", "resetCpuCard buff " + CardReaderUtils.byteArray2HexString(buff, buff.length));

                returnCpuByte = buff;
                break;
            } else {
                Log.e("FXWCardReader", "resetCpuCard faild " + j + " len " + len + " res " + strRecv);
                continue;
            }
        }
        if (j == 3) {
            Log.e("FXWCardReader", "!!!! resetCpuCard error !!!! ");
            return null;
        }
        return returnCpuByte;

    }

    /**
     * Works like resetCpuCard but with command 0x8E and a 200 wait value. It returns reply bytes 4
     * up to the check byte on success, or null after three failures.
     */
    @Override
    public byte[] resetIdCard() {
        byte[] returnCpuByte = null;
        byte[] sendBuff = new byte[6];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = 1;
        sendBuff[3] = (byte) 0x8E;
        sendBuff[4] = (byte) 0x8F;
        sendBuff[5] = (byte) 0xBB;

        byte[] recvbuff = new byte[512];
        String strRecv = "";
        int j;
        for (j = 0; j < 3; j++) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendBuff, 0, sendBuff.length);
            L.d("FXWCardReader", "resetIdCard sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));
            int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 200, 10);
            if (len > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
            }
            L.d("FXWCardReader", "resetIdCard recvData " + strRecv);
            int stateByte = 1;
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
                stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                Log.e("FXWCardReader", "resetIdCard stateByte " + Integer.toHexString(stateByte));
            }
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10 && stateByte == 0) {
                L.d("FXWCardReader", "resetIdCard  SUCCESS " + j + " res " + strRecv);

                byte[] buff = new byte[len - 6];
                System.arraycopy(recvbuff, 4, buff, 0, buff.length);
                L.d("FXWCardReader", "resetIdCard buff " + CardReaderUtils.byteArray2HexString(buff, buff.length));
                returnCpuByte = buff;

                break;
            }
            else {
                Log.e("FXWCardReader", "resetIdCard faild " + j + " len " + len + " res " + strRecv);
                continue;
            }
        }
        if (j == 3) {
            Log.e("FXWCardReader", "!!!! resetIdCard error !!!! ");
            return null;
        }
        return returnCpuByte;

    }

    /**
     * Wraps an APDU in a command 0x28 frame and sends it once. On success it returns a two-element
     * array with the 2 trailing reply bytes first and the response data second, both in lowercase
     * hex. It returns null on no reply, a nonzero status or a reply too short for the stated
     * length.
     */
    @Override
    public String[] CardCpuSendCosCmd(byte[] byteApduCmd) {
        String result2, result1;
        result2 = result1 = "";
        L.d("FXWCardReader", "CardCpuSendCosCmd cosCmd " + CardReaderUtils.byteArray2HexString(byteApduCmd, byteApduCmd.length));

        // A 5-byte APDU gives a 13-byte frame: L = 8, the APDU length at index 5, the APDU at 6 to
        // 10, the check byte at 11 and 0xBB at 12. An APDU longer than 252 bytes keeps only the
        // low 8 bits of L.
        byte[] sendBuff = new byte[8 + byteApduCmd.length];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = (byte) (3 + byteApduCmd.length);
        sendBuff[3] = 0x28;
        sendBuff[4] = 0;
        sendBuff[5] = (byte) byteApduCmd.length;
        System.arraycopy(byteApduCmd, 0, sendBuff, 6, byteApduCmd.length);
        byte[] tempBBC = Arrays.copyOfRange(sendBuff, 1, sendBuff.length - 2);
        sendBuff[sendBuff.length - 2] = CardReaderUtils.getBBC(tempBBC);
        sendBuff[sendBuff.length - 1] = (byte) 0xBB;

        L.d("FXWCardReader", "CardCpuSendCosCmd sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));
        String strRecv = "";
        byte[] recvbuff = new byte[1024];

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 300, 30);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
        }
        L.d("FXWCardReader", "CardCpuSendCosCmd byte len " + len + " strRecv " + strRecv);
        if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
            L.d("FXWCardReader", "CardCpuSendCosCmd strRecv len " + strRecv.length() + " " + strRecv);
            int stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
            L.d("FXWCardReader", "CardCpuSendCosCmd stateByte " + Integer.toHexString(stateByte));
            if (stateByte == 0) {
                String str_len = strRecv.substring(4, 6);
                // L counts the status, two bytes at indexes 4 and 5, the data and a 2-byte
                // trailer, so the data length is L minus 5. For L = 0x0B = 11, the data is 6 bytes
                // at characters 12 to 24 and the trailer is at 24 to 28.
                int tempLen = (CardReaderUtils.hexToInt(str_len) - 5);
                L.d("FXWCardReader", "CardCpuSendCosCmd str_len " + str_len
                        + " len " + tempLen);
                // The check requires room for both the data and the 4-character trailer before
                // either substring is taken.
                if (tempLen >= 0 && strRecv.length() >= 12 + tempLen * 2 + 4) {
                    result1 = strRecv.substring(12, 12 + tempLen * 2);
                    result2 = strRecv.substring(12 + tempLen * 2, 12 + tempLen * 2 + 4);
                    L.d("FXWCardReader", "CardCpuSendCosCmd str_len " + str_len
                            + "(" + CardReaderUtils.hexToInt(str_len) + ") len " + tempLen
                            + " result1 " + result1);
                    int allLen = CardReaderUtils.hexToInt(str_len) * 2 + 10;
                    L.d("FXWCardReader", "CardCpuSendCosCmd allLen " + allLen + " length " + strRecv.length());
                    if (allLen != strRecv.length()) {
                        //package length error
                        Log.e("FXWCardReader", "CardCpuSendCosCmd package length error !");
                    }

                    if (!TextUtils.isEmpty(result1)) {
                        result1 = result1.toLowerCase();
                    }
                    if (!TextUtils.isEmpty(result2)) {
                        result2 = result2.toLowerCase();
                    }
                    L.d("FXWCardReader", "CardCpuSendCosCmd result1 length " + result1.length() + " " + result1);
                    L.d("FXWCardReader", "CardCpuSendCosCmd result2 length " + result2.length() + " " + result2);
                    // result2, the trailing two bytes, comes first in the array, so callers must
                    // read index 1 for the response data.
                    return (new String[]{result2, result1});
                }
            }
        }

        return null;
    }

    /**
     * Sends a hex APDU string in the same command 0x28 frame as CardCpuSendCosCmd. It returns only
     * the response data in lowercase hex, without the two trailing bytes that CardCpuSendCosCmd
     * returns separately.
     */
    @Override
    public String operationAPDU(String APDUHexStr) {
        String operateStr = APDUHexStr.replace(" ", "");
        String res = "";
        String strRecv = "";
        byte[] recvbuff = new byte[1024];
        // Input that is empty after removing spaces returns null. Every failure after sending
        // returns "", so callers can tell bad input from a failed exchange.
        if (TextUtils.isEmpty(operateStr)) return null;
        L.d("FXWCardReader", "operationAPDU APDUHexStr " + APDUHexStr);

        byte[] byteApduCmd = CardReaderUtils.hexToByteArray(operateStr);
        byte[] sendBuff = new byte[8 + byteApduCmd.length];
        sendBuff[0] = (byte) 0xAA;
        sendBuff[1] = 0;
        sendBuff[2] = (byte) (3 + byteApduCmd.length);
        sendBuff[3] = 0x28;
        sendBuff[4] = 0;
        sendBuff[5] = (byte) (byteApduCmd.length);

        System.arraycopy(byteApduCmd, 0, sendBuff, 6, byteApduCmd.length);
        byte[] tempBBC = Arrays.copyOfRange(sendBuff, 1, sendBuff.length - 2);
        sendBuff[sendBuff.length - 2] = CardReaderUtils.getBBC(tempBBC);
        sendBuff[sendBuff.length - 1] = (byte) 0xBB;

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 300, 25);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
        }
        L.d("FXWCardReader", "operationAPDU strRecv " + strRecv);
        if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
            L.d("FXWCardReader", "operationAPDU strRecv len " + strRecv.length() + " " + strRecv);
            int stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
            Log.d("FXWCardReader", "operationAPDU stateByte " + Integer.toHexString(stateByte));
            if (stateByte == 0) {
                String str_len = strRecv.substring(4, 6);
                int tempLen = (CardReaderUtils.hexToInt(str_len) - 5);
                L.d("FXWCardReader", "str_len " + str_len + " len " + tempLen);
                // Unlike CardCpuSendCosCmd, this only requires room for the data. With L = 11,
                // characters 12 to 24 are returned and the trailing two bytes are dropped.
                if (tempLen >= 0 && strRecv.length() >= (12 + tempLen * 2)) {
                    res = strRecv.substring(12, 12 + tempLen * 2);
                    L.d("FXWCardReader", "operationAPDU str_len " + str_len + "(" +
                            CardReaderUtils.hexToInt(str_len) + ") len " + tempLen + " res " + res);
                    int allLen = CardReaderUtils.hexToInt(str_len) * 2 + 10;
                    L.d("FXWCardReader", "operationAPDU allLen " + allLen + " length " + strRecv.length());
                    if (allLen != strRecv.length()) {
                        //package length error
                        L.e("FXWCardReader", "operationAPDU package length error !");
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(res)) {
            res = res.toLowerCase();
            L.d("FXWCardReader", "operationAPDU res length " + res.length());
        }
        L.d("FXWCardReader", "operationAPDU res " + res);
        return res;
    }

    /**
     * Sends a hex APDU in a command 0x8D frame. It returns every reply byte after the status in
     * lowercase hex, or "" on failure, and null when the input is empty after removing spaces.
     */
    @Override
    public String operationAPDUTypeB(String APDUHexStr) {
        String operateStr = APDUHexStr.replace(" ", "");
        String res = "";
        String strRecv = "";
        byte[] recvbuff = new byte[1024];
        if (TextUtils.isEmpty(operateStr)) return null;

        L.d("FXWCardReader", "operationAPDUTypeB APDUHexStr " + APDUHexStr);

        byte[] byteApduCmd = CardReaderUtils.hexToByteArray(operateStr); // APDU命令, 将16进制转为2进制
        // This frame has no byte between the command and the APDU length, so a 5-byte APDU gives
        // 12 bytes: L = 7, the length at index 4, the APDU at 5 to 9, the check byte at 10 and
        // 0xBB at 11.
        byte[] sendBuff = new byte[7 + byteApduCmd.length];

        sendBuff[0] = (byte) 0xAA;//Start
        sendBuff[1] = 0x00;//Adress
        sendBuff[2] = (byte) (2 + byteApduCmd.length);//Length
        sendBuff[3] = (byte) 0x8D;//Command
        sendBuff[4] = (byte) (byteApduCmd.length);//pcbe

        System.arraycopy(byteApduCmd, 0, sendBuff, 5, byteApduCmd.length);

        byte[] tempBBC = Arrays.copyOfRange(sendBuff, 1, sendBuff.length - 2);
        sendBuff[sendBuff.length - 2] = CardReaderUtils.getBBC(tempBBC);
        sendBuff[sendBuff.length - 1] = (byte) 0xBB;

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        L.d("FXWCardReader", "operationAPDUTypeB sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));
        SerialPort.sendData(sendBuff, 0, sendBuff.length);

        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 300, 30);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
        }
        L.d("FXWCardReader", "operationAPDUTypeB strRecv " + strRecv);
        if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
            int stateByte = 1;
            L.d("FXWCardReader", "operationAPDUTypeB strRecv.length() " + strRecv.length());
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 10) {
                stateByte = CardReaderUtils.hexToInt(strRecv.substring(6, 8));
                Log.e("FXWCardReader", "operationAPDUTypeB stateByte " + Integer.toHexString(stateByte));
            }
            L.d("FXWCardReader", "operationAPDUTypeB strRecv len " + strRecv.length() + " " + strRecv);
            if (stateByte == 0) {
                String str_len = strRecv.substring(4, 6);
                // Here L counts only the status and the data, so the data length is L minus 1,
                // starting at byte 4. For L = 5 that is characters 8 to 16. No total-length check
                // is done.
                int tempLen = (CardReaderUtils.hexToInt(str_len) - 1);
                L.d("FXWCardReader", "str_len " + str_len + " len " + tempLen + " strRecv.length() " + strRecv.length());
                if (tempLen >= 0 && strRecv.length() >= (8 + tempLen * 2)) {
                    res = strRecv.substring(8, 8 + tempLen * 2);
                    L.d("FXWCardReader", "operationAPDUTypeB str_len " + str_len + "(" +
                            CardReaderUtils.hexToInt(str_len) + ") len " + tempLen + " res " + res);
                }
            }
        }

        if (!TextUtils.isEmpty(res)) {
            res = res.toLowerCase();
            L.d("FXWCardReader", "operationAPDUTypeB res length " + res.length());
        }
        L.d("FXWCardReader", "operationAPDUTypeB res " + res);
        return res;
    }

    /**
     * Sends sendBuff exactly as given, without adding a frame or check byte, and returns the whole
     * reply as hex, or "" for null input or no reply.
     */
    @Override
    public String dirSendByte(byte[] sendBuff) {
        if (sendBuff == null) return "";
        byte[] recvbuff = new byte[1024];
        String strRecv = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        L.d("FXWCardReader", "dirSendByte sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));
        int len = SerialPort.recvData(recvbuff, 0, recvbuff.length, 300, 30);
        if (len > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff, len);
            L.d("FXWCardReader", "dirSendByte recvData " + strRecv);
        }
        return strRecv;
    }

    /**
     * Always returns false without sending anything, so the baud rate stays at the 115200 set in
     * initCardReader.
     */
    @Override
    public boolean modifyBaudpara(int baudPara) {
        return false;
    }
}
