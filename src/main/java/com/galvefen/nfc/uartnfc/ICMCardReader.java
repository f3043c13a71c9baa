/*
 * Drives a card reader on a serial port by exchanging framed binary commands, to read contactless
 * card numbers, card type and ATQA/SAK codes, read and write M1 blocks, and send APDUs to CPU
 * cards. Each exchange clears both serial caches, sends one frame, receives into a byte buffer,
 * converts it to a hex string and checks the byte at hex chars 4..6 against the expected code.
 * Built frames start with two zero bytes, a length byte and a command byte, and end with a
 * CardReaderUtils.getBBC checksum over everything from the length byte onward. Call initHwParam
 * first, then initCardReader, then the reads, then deInitCardReader.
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

public class ICMCardReader implements CardReaderInferface {
    private final static String TAG = "ICMCardReader";

    /**
     * Card number from the last readCardNo call that was not suppressed. It is set to "" when no
     * card answers, so a card held still is reported once, but a card taken away and shown again
     * is reported again.
     */
    public String lastCardNo = "";
    /**
     * When true, readCardNo calls beep() for each non-empty number it returns.
     */
    public boolean readIdNeedBeep = false;
    /**
     * When true, readCardNo returns "" for a number equal to lastCardNo.
     */
    public boolean ignoreTheSameCard = false;
    /**
     * Default GPIO value file that switches reader power; initHwParam can replace it before
     * initCardReader reads it.
     */
    public String powerPath = "/sys/class/gpio/gpio1191/value";
    /**
     * Default serial device; initHwParam can replace it before initCardReader opens it.
     */
    public String uartPath = "/dev/ttyS1";

    /**
     * Writes are skipped without error when the file does not exist, so on a board without this
     * GPIO node the power step does nothing. FileWriter replaces the file's content rather than
     * appending, and IOExceptions are only printed.
     */
    public final void writeFile(File file, String content) {
        if (!file.exists()) {
            return;
        }
        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(content);
            fileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * No-op: the port comes only from uartPath.
     */
    @Override
    public void setUart(int type) {

    }

    /**
     * Overrides uartPath and powerPath from system properties. Each property is read in its own
     * try block, so a failure on the first does not skip the second.
     */
    @Override
    public void initHwParam() {
        String UART_NFC_PATH = null;
        try {
            // SystemProperties.get is reached by reflection and invoked statically with a null
            // receiver. If any step throws, the catch only logs and the default path stays.
            Class classType = Class.forName("android.os.SystemProperties");
            Method method = classType.getMethod("get", String.class);
            UART_NFC_PATH = (String) method.invoke(null, "ro.nuart.path");

            // An empty property value means it is unset, so the default is kept.
            if (!TextUtils.isEmpty(UART_NFC_PATH)) {
                uartPath = UART_NFC_PATH;
            }

            L.d(TAG, "UART_NFC_PATH : " + uartPath);
        } catch (Exception e) {
            L.d(TAG, "UART_NFC_PATH : " + e.getMessage());
        }

        String UART_NFC_POWER = null;
        try {
            Class classType = Class.forName("android.os.SystemProperties");
            Method method = classType.getMethod("get", String.class);
            UART_NFC_POWER = (String) method.invoke(null, "ro.nuart.power");

            if (!TextUtils.isEmpty(UART_NFC_POWER)) {
                powerPath = UART_NFC_POWER;
            }

            L.d(TAG, "UART_NFC_POWER : " + powerPath);
        } catch (Exception e) {
            L.d(TAG, "UART_NFC_POWER : " + e.getMessage());
        }
    }

    /**
     * Must run after initHwParam for property overrides to apply.
     */
    @Override
    public void initCardReader() {
        File fSet = new File(powerPath);
        // Power goes on before the port is opened at 115200 baud.
        writeFile(fSet, "1");
        SerialPort.init(uartPath, 115200, 0, 8, 1, 'N');
    }

    /**
     * Reverse of initCardReader: the serial port is closed before power is cut.
     */
    @Override
    public void deInitCardReader() {
        SerialPort.deInit();
        File fSet = new File(powerPath);
        writeFile(fSet, "0");
    }

    @Override
    public void setIsReadIdNeedBeep(boolean isNeed) {
        readIdNeedBeep = isNeed;
    }

    @Override
    public boolean getIsReadIdNeedBeep() {
        return readIdNeedBeep;
    }

    @Override
    public void setIgnoreTheSameCard(boolean isIgnore) {
        ignoreTheSameCard = isIgnore;
    }

    @Override
    public boolean getIgnoreTheSameCard() {
        return ignoreTheSameCard;
    }

    /**
     * Only logs; it drives no buzzer.
     */
    @Override
    public void beep() {
        L.d(TAG, "beep");
    }

    /**
     * Returns the card number as lowercase hex, or "" when no card answers, the reply is
     * malformed, or the number is suppressed as a repeat. readM1CardNo and readCpuCardNo both
     * delegate here.
     */
    @Override
    public String readCardNo() {
        String cardNo = "";
        byte[] sendBuff = {0x00, 0x00, 0x03, 0x03, 0x00, 0x00};

        byte[] recvBuff = new byte[512];
        String recvData = "";

        // Clearing both caches first keeps bytes left from an earlier exchange from being parsed
        // as this reply.
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();

        SerialPort.sendData(sendBuff, 0, sendBuff.length);

        int len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 80, 10);
        // With no reply recvData stays "", which fails the length check below and leaves cardNo
        // empty.
        if (len > 0) {
            recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);
        }

        if (!TextUtils.isEmpty(recvData) && recvData.length() >= 20) {
            if (recvData.substring(4, 6).equals("03")) {
                // The card number is the 4 bytes at hex chars 12..20, after the 2 ATQA bytes and
                // the SAK byte. A reply needs at least 10 bytes and status 0x03, otherwise the
                // result is "".
                cardNo = recvData.substring(12, 20);
            }
        }

        // Lowercasing makes the repeat check below compare case-insensitively against earlier
        // results.
        if (!TextUtils.isEmpty(cardNo)) {
            cardNo = cardNo.toLowerCase();
        }

        // All four conditions must hold; an empty result never counts as a repeat. When
        // suppressed, lastCardNo is left unchanged, so the same card keeps being suppressed until
        // a read without it resets lastCardNo.
        if (TextUtils.isEmpty(lastCardNo) == false
                && TextUtils.isEmpty(cardNo) == false
                && lastCardNo.equals(cardNo) == true
                && ignoreTheSameCard == true) {
            return "";
        }
        // Also stores "" on a failed read, which is what re-arms reporting of the same card.
        lastCardNo = cardNo;

        if (readIdNeedBeep == true && !TextUtils.isEmpty(cardNo)) {
            beep();
        }

        return cardNo;
    }

    @Override
    public String readIdCardHwNo() {
        return "";
    }

    @Override
    public String readM1CardNo() {
        return readCardNo();
    }

    /**
     * Sends a block-read frame holding a key-type flag, the block number and the key, and tries up
     * to three times. It returns the reply payload after the status byte, or null when every
     * attempt fails.
     */
    @Override
    public byte[] readM1CardChunkData(int keyType, int chunk, byte[] password) {
        L.d(TAG, "readM1CardChunkData mode " + keyType + " chunk " + chunk + " key " + CardReaderUtils.byteArray2HexString(password));
        byte[] recvBuff = new byte[1024];
        String recvData = "";
        int len = 0, passwordLen = password.length;
        // Layout: two zero bytes, length byte, command byte, key flag, block number, key bytes,
        // checksum; 7 fixed bytes plus the key.
        byte[] sendBuff = new byte[7 + passwordLen];
        sendBuff[0] = 0x00;
        sendBuff[1] = 0x00;
        sendBuff[2] = 0x0A;
        sendBuff[3] = 0x04;
        // Any keyType other than 0 is sent as flag 0x01.
        sendBuff[4] = (byte) (keyType == 0 ? 0x00 : 0x01);
        // The cast keeps only the low 8 bits, so block 260 is sent as 4.
        sendBuff[5] = (byte) chunk;

        System.arraycopy(password, 0, sendBuff, 6, passwordLen);

        // The checksum covers bytes 2 through the byte before it, so it must be computed after the
        // key is copied in.
        sendBuff[sendBuff.length - 1] = CardReaderUtils.getBBC(Arrays.copyOfRange(sendBuff, 2, sendBuff.length - 1));

        // Declared outside the loop so the final error log can report the attempt count, which is
        // 3 after all fail.
        int time;
        for(time = 0; time < 3; time++) {
            L.d(TAG, "readM1CardChunkData " + time + " sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));

            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();

            SerialPort.sendData(sendBuff, 0, sendBuff.length);

            len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 200, 10);
            if (len > 0) {
                recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);

                L.d(TAG, "readM1CardChunkData " + time + " recvData " + recvData);

                // A reply under 3 bytes gets -1, which is no valid status, so the substring calls
                // below only run on replies of at least 6 hex chars.
                int stateByte = recvData.length() >= 6 ? CardReaderUtils.hexToInt(recvData.substring(4, 6)) : -1;
                L.d(TAG, "readM1CardChunkData time " + time + " stateByte " + Integer.toHexString(stateByte));
                if (stateByte == 0x04) {
                    // 获取返回数据
                    String str_len = recvData.substring(2, 4);
                    // Byte 1 of the reply counts the status byte, the payload and one trailing
                    // byte.
                    int data_len = CardReaderUtils.hexToInt(str_len);
                    Log.d(TAG, "readM1CardChunkData str_len " + str_len + " len " + len + " data_len " + data_len);
                    // The payload is data_len - 2 bytes. Example: data_len 0x12 = 18 gives dataEnd
                    // 6 + 16*2 = 38, so hex chars 6..38 become a 16-byte array.
                    int dataEnd = 6 + (data_len - 2) * 2;
                    // A length byte under 2, or one claiming more bytes than arrived, fails this
                    // attempt and moves on to the next retry.
                    if (data_len >= 2 && dataEnd <= recvData.length()) {
                        byte[] returnBuff = CardReaderUtils.hexToByteArr(recvData.substring(6, dataEnd));
                        L.d(TAG, "readM1CardChunkData returnBuff " + CardReaderUtils.byteArray2HexString(returnBuff, returnBuff.length) + " returnBuff " + returnBuff.length);
                        return returnBuff;
                    }
                    Log.e(TAG, "readM1CardChunkData package length error !");
                } else {
                    Log.e(TAG, "!!!!! readM1CardChunkData time " + time + " error !!!!!");
                }
            }
        }

        Log.e(TAG, "readM1CardChunkData error time " + time + " recvData " + recvData);
        // Null, not an empty array, signals failure.
        return null;
    }

    /**
     * Sends a block-write frame and tries up to three times. It returns true on the first reply
     * whose status byte is 0x05, and false after three attempts without one.
     */
    @Override
    public boolean writeM1CardChunkData(int keyType, int chunk, byte[] password, byte[] chunkData) {
        L.d(TAG, "writeM1CardChunkData mode " + keyType + " chunk " + chunk + " key " + CardReaderUtils.byteArray2HexString(password) + " chunkData " + CardReaderUtils.byteArray2HexString(chunkData));
        byte[] recvBuff = new byte[1024];
        String recvData = "";
        int passwordLen = password.length, chunkDataLen = chunkData.length;

        // Same layout as the read frame, with the block data placed between the key and the
        // checksum.
        byte[] sendBuff = new byte[7 + passwordLen + chunkDataLen];
        sendBuff[0] = 0x00;
        sendBuff[1] = 0x00;
        sendBuff[2] = 0x1A;
        sendBuff[3] = 0x05;
        sendBuff[4] = (byte) (keyType == 0 ? 0x00 : 0x01);
        sendBuff[5] = (byte) chunk;

        System.arraycopy(password, 0, sendBuff, 6, passwordLen);
        System.arraycopy(chunkData, 0, sendBuff, 6 + passwordLen, chunkDataLen);

        // Checksum over bytes 2 up to the byte before it, taken after both copies.
        sendBuff[sendBuff.length - 1] = CardReaderUtils.getBBC(Arrays.copyOfRange(sendBuff, 2, sendBuff.length - 1));

        for (int time = 0; time < 3; time++) {
            L.d(TAG, "writeM1CardChunkData " + time + " sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));

            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();

            SerialPort.sendData(sendBuff, 0, sendBuff.length);

            int len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 200, 10);
            if (len > 0) {
                recvData = CardReaderUtils.byteArray2HexString(recvBuff,len);

                L.d(TAG, "writeM1CardChunkData " + time + " recvData " + recvData);

                // Reads the status straight from the raw buffer, the same position as hex chars
                // 4..6 used elsewhere. The payload is not checked.
                int stateByte = recvBuff[2];
                L.d(TAG, "writeM1CardChunkData stateByte " + stateByte);
                if (stateByte == 0x05) {
                    return true;
                } else {
                    Log.e(TAG, "!!!! writeM1CardChunkData " + time + " error !!!! strRecv " + recvData);
                }
            }
        }

        Log.e(TAG, "writeM1CardChunkData error recvData " + recvData);
        return false;
    }

    /**
     * Sends a fixed version query and returns three reply bytes as six hex chars, or "". The
     * result is not lowercased.
     */
    @Override
    public String getNFCHWVersion() {
        String version = "";
        byte[] sendBuff = {0x00, 0x00, 0x02, 0x1F, 0x1D};

        byte[] recvBuff = new byte[512];
        String recvData = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();

        SerialPort.sendData(sendBuff, 0, sendBuff.length);
        L.d(TAG, "getNFCHWVersion sendData " + CardReaderUtils.byteArray2HexString(sendBuff));

        int len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 100, 10);
        if (len > 0) {
            recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);
        }

        L.d(TAG, "getNFCHWVersion recvData len " + len + " res " + recvData);
        // Needs at least 7 bytes and status "1F". Example: reply 00 05 1F 01 02 03 xx gives
        // version "010203".
        if (!TextUtils.isEmpty(recvData) && recvData.length() >= 14) {
            if (recvData.substring(4, 6).equals("1F")) {
                version = recvData.substring(6, 12);
            }
        }

        L.e(TAG, "getNFCHWVersion version " + version);

        return version;
    }

    /**
     * Sends the same request as readCardNo, up to three times. It maps the 2-byte ATQA plus 1-byte
     * SAK onto a card-type name, and returns the raw 6-hex-char code when no name matches, or ""
     * when no valid reply arrives.
     */
    @Override
    public String getCardType() {
        String strType = "";
        byte[] sendBuff = {0x00, 0x00, 0x03, 0x03, 0x00, 0x00};

        byte[] recvBuff = new byte[512];

        String recvData = "";

        // Only replies that are too short or carry a status other than 0x03 cause a retry. A first
        // valid reply ends the loop whether or not its code is known.
        for (int time = 0; time < 3; time++) {

            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();

            SerialPort.sendData(sendBuff, 0, sendBuff.length);

            int len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 80, 10);

            L.d(TAG, "recvData len " + len);

            if (len > 0) {
                recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);
                L.d(TAG, "getCardType " + time + " recvData len " + recvData.length() + " " + recvData);
            }

            // recvData is not reset between attempts, so an attempt that gets no bytes re-checks
            // the previous reply, which fails the same check again.
            if (TextUtils.isEmpty(recvData) || recvData.length() < 20) {
                continue;
            }

            L.d(TAG, "getCardType recvData card " + recvData);

            int stateByte = CardReaderUtils.hexToInt(recvData.substring(4, 6));
            if (stateByte != 0x03) {
                continue;
            }

            // Hex chars 6..10 are the ATQA and 10..12 the SAK, so strType is 6 chars, e.g.
            // "040008".
            strType = recvData.substring(6, 10);
            String strSak = recvData.substring(10, 12);
            strType = strType + strSak;
            L.d(TAG, "getCardType recvData strType " + recvData.substring(6, 10));

            // Tested in order: the final branch also accepts any code whose ATQA part is "0800",
            // whatever its SAK.
            if (strType.equals("040008")) {
                strType = "M1_S50";
                break;
            }else if (strType.equals("020008") || strType.equals("020018")) {
                strType = "M1_S70";
                break;
            }else if (strType.equals("040028")) {
                strType = "CPU_M1";
                break;
            }else if (strType.equals("080020") || strType.equals("080028") || strType.substring(0, 4).equals("0800")) {
                strType = "CPU";
                break;
            }
            // unknown type: keep the raw ATQA+SAK code
            break;
        }

        L.e(TAG, "getCardType cardType " + strType);

        return strType;
    }

    // 获取atqa及sak
    @Override
    public String getAtqaSak() {
        // Same request and retry rules as getCardType, but returns the raw ATQA+SAK hex, e.g.
        // "040008", or "" when all three attempts fail.
        String codeAtqaSak = "";
        byte[] sendBuff = {0x00, 0x00, 0x03, 0x03, 0x00, 0x00};

        byte[] recvBuff = new byte[512];

        String recvData = "";

        for (int time = 0; time < 3; time++) {

            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();

            SerialPort.sendData(sendBuff, 0, sendBuff.length);
            L.d(TAG, "getAtqaSak " + time + " sendData " + CardReaderUtils.byteArray2HexString(sendBuff));

            int len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 80, 10);

            L.d(TAG, "recvData len " + len);

            if (len > 0) {
                recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);
                L.d(TAG, "getAtqaSak " + time + " recvData len " + recvData.length() + " " + recvData);
            }

            if (TextUtils.isEmpty(recvData) || recvData.length() < 20) {
                continue;
            }

            L.d(TAG, "getAtqaSak recvData card " + recvData);

            int stateByte = CardReaderUtils.hexToInt(recvData.substring(4, 6));
            if (stateByte != 0x03) {
                continue;
            }

            String strAtqa = recvData.substring(6, 10);
            String strSak = recvData.substring(10, 12);
            codeAtqaSak = strAtqa + strSak;
            L.d(TAG, "getAtqaSak recvData strType " + codeAtqaSak);
            // Stops at the first reply with status 0x03.
            break;
        }

        L.e(TAG, "getAtqaSak codeAtqaSak " + codeAtqaSak);

        return codeAtqaSak;
    }

    /**
     * Antenna control only logs here; power follows initCardReader and deInitCardReader.
     */
    @Override
    public void powerOnAntenna() {
        L.d(TAG, "powerOnAntenna");
    }

    @Override
    public void powerOffAntenna() {
        L.d(TAG, "powerOffAntenna");
    }

    /***
     * 读取cpu卡号
     *
     * @return 卡号
     */
    @Override
    public String readCpuCardNo() {
        return readCardNo();
    }

    /**
     * Sends a fixed CPU-card reset frame up to three times. It returns the reply with its first
     * three bytes and last byte removed, or null when no attempt succeeds.
     */
    @Override
    public byte[] resetCpuCard() {
        byte[] returnBuff = null;
        byte[] recvBuff = new byte[512];
        int len = 0;
        String recvData = "";

        byte[] sendBuff = new byte[]{0x00, 0x00, 0x03, 0x20, 0x52, 0x71};

        for(int time = 0; time < 3; time++) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();

            SerialPort.sendData(sendBuff, 0, sendBuff.length);
            L.d(TAG, "resetCpuCard CMD_RESET_A_CARD sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));

            len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 100, 10);
            if (len > 0) {
                recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);
            }

            L.d(TAG, "resetCpuCard CMD_RESET_A_CARD recvData " + recvData);

            // Starts at a value that is not 0x20, so a missing or short reply fails the success
            // check.
            int stateByte = 0x01;
            if (!TextUtils.isEmpty(recvData) && recvData.length() > 10) {
                stateByte = CardReaderUtils.hexToInt(recvData.substring(4, 6));
                Log.e(TAG, "resetCpuCard  CMD_RESET_A_CARD stateByte " + Integer.toHexString(stateByte));
            }

            // More than 10 hex chars means at least 6 bytes, so len - 4 is at least 2.
            if (!TextUtils.isEmpty(recvData) && recvData.length() > 10 && stateByte == 0x20) {
                L.d(TAG, "readCpuCardNo CMD_RESET_A_CARD SUCCESS " + time + " res " + recvData);
                // Example: a 12-byte reply gives an 8-byte result copied from recvBuff[3..10].
                returnBuff = new byte[len - 4];
                System.arraycopy(recvBuff, 3, returnBuff, 0, len - 4);
                L.d(TAG, "resetCpuCard buff " + CardReaderUtils.byteArray2HexString(returnBuff, returnBuff.length));
                return returnBuff;
            }else {
                Log.e(TAG, "resetCpuCard CMD_RESET_A_CARD faild " + time + " len " + len + " res " + recvData);
            }
        }

        Log.e(TAG, "!!!! resetCpuCard CMD_RESET_A_CARD error !!!! ");
        return returnBuff;
    }

    /**
     * Not supported: always null.
     */
    @Override
    public byte[] resetIdCard() {
        return null;
    }

    /**
     * Wraps a raw COS command in a frame with code 0x21 and exchanges it once, without retries. On
     * success it returns {last two payload bytes, the payload bytes before them} as lowercase hex;
     * otherwise null.
     */
    @Override
    public String[] CardCpuSendCosCmd(byte[] cosCmd) {
        String[] strReturn = null;
        byte[] recvBuff = new byte[1024];
        String recvData = "";
        
        L.d(TAG, "CardCpuSendCosCmd cosCmd " + CardReaderUtils.byteArray2HexString(cosCmd, cosCmd.length));
        int len = 0, cosCmdLen = cosCmd.length;
        // Layout: two zero bytes, length byte, 0x21, command bytes, checksum.
        byte[] sendBuff = new byte[5 + cosCmdLen];
        sendBuff[0] = 0;
        sendBuff[1] = 0;
        // The length byte counts the command byte, the payload and the checksum. A command over
        // 253 bytes no longer fits and wraps when cast.
        sendBuff[2] = (byte) (cosCmdLen + 2);
        sendBuff[3] = 0x21;

        System.arraycopy(cosCmd, 0, sendBuff, 4, cosCmdLen);

        
        // Checksum over bytes 2 up to the byte before it.
        sendBuff[sendBuff.length - 1] = CardReaderUtils.getBBC(Arrays.copyOfRange(sendBuff, 2, sendBuff.length - 1));

        L.d(TAG, "CardCpuSendCosCmd sendData " + CardReaderUtils.byteArray2HexString(sendBuff, sendBuff.length));

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();

        SerialPort.sendData(sendBuff, 0, sendBuff.length);

        len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 300, 30);
        if (len > 0) {
            recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);
        }

        L.d(TAG, "CardCpuSendCosCmd recvData " + recvData);
        if (!TextUtils.isEmpty(recvData) && recvData.length() > 10) {
            L.d(TAG, "CardCpuSendCosCmd strRecv len " + recvData.length() + " " + recvData);
            int stateByte = CardReaderUtils.hexToInt(recvData.substring(4, 6));
            Log.d(TAG, "CardCpuSendCosCmd stateByte " + Integer.toHexString(stateByte));
            // Any reply without status 0x21, or 5 bytes or fewer, leaves strReturn null.
            if (stateByte == 0x21) {
                // 获取返回数据
                String str_len = recvData.substring(2, 4);
                int data_len = CardReaderUtils.hexToInt(str_len);
                Log.d(TAG, "CardCpuSendCosCmd str_len " + str_len + " len " + len + " data_len " + data_len);
                // data_len must cover the status byte, the two final bytes and the trailing byte
                // (at least 4), and the claimed payload must fit in what arrived.
                if (data_len < 4 || 6 + (data_len - 2) * 2 > recvData.length()) {
                    Log.e(TAG, "CardCpuSendCosCmd package length error !");
                    return strReturn;
                }
                // Example: data_len 6 gives result1 = chars 6..10 (2 bytes) and result2 = chars
                // 10..14 (2 bytes), out of a 16-char reply.
                String result1 = recvData.substring(6, 6 + (data_len - 4) * 2);
                String result2 = recvData.substring(6 + (data_len - 4) * 2, 6 + (data_len - 2) * 2);
                int allLen = 2 + data_len * 2 + 2;
                // A size mismatch is only logged; the parsed results are still returned.
                if (allLen != recvData.length()) {
                    Log.e(TAG, "CardCpuSendCosCmd package length error !");
                }

                L.d(TAG, "CardCpuSendCosCmd allLen " + allLen + " strRecv.length " + recvData.length() + " result1 " + result1);
                L.d(TAG, "CardCpuSendCosCmd allLen " + allLen + " strRecv.length " + recvData.length() + " result2 " + result2);
                if (!TextUtils.isEmpty(result1)) {
                    result1 = result1.toLowerCase();
                }

                if (!TextUtils.isEmpty(result2)) {
                    result2 = result2.toLowerCase();
                }

                L.d(TAG, "CardCpuSendCosCmd result1 length " + result1.length() + " " + result1);
                L.d(TAG, "CardCpuSendCosCmd result2 length " + result2.length() + " " + result2);

                // The two final bytes come first; in an ISO 7816 response these are the status
                // word.
                strReturn = new String[]{result2, result1};
            }
        }

        return strReturn;
    }

    /**
     * Sends a hex-string APDU in the same 0x21 frame as CardCpuSendCosCmd. It returns the whole
     * reply payload, status-word bytes included, as one lowercase hex string. It returns null for
     * an empty input, a wrong status or a bad length, and "" when no reply or a reply of 5 bytes
     * or fewer arrives.
     */
    @Override
    public String operationAPDU(String APDUHexStr) {
        String res = "";
        String recvData = "";
        byte[] recvBuff = new byte[1024];
        // Spaces are removed first, so "00 A4 04 00" and "00A40400" send the same bytes.
        String apduHexStr = APDUHexStr.replace(" ", "");
        if (TextUtils.isEmpty(apduHexStr)) {
            return null;
        }

        L.d(TAG, "operationAPDU APDUHexStr " + APDUHexStr);
        byte[] apduHex = CardReaderUtils.hexToByteArray(apduHexStr);
        int apduHexLen = apduHex.length;
        // Same layout as CardCpuSendCosCmd: 5 framing bytes around the APDU.
        byte[] data = new byte[5 + apduHexLen];
        int len = 0;
        data[0] = 0;
        data[1] = 0;
        data[2] = (byte) (apduHexLen + 2);
        data[3] = 0x21;

        System.arraycopy(apduHex, 0, data, 4, apduHexLen);
        data[data.length - 1] = CardReaderUtils.getBBC(Arrays.copyOfRange(data, 2, data.length - 1));

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();

        SerialPort.sendData(data, 0, data.length);

        len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 300, 25);
        if (len > 0) {
            recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);
        }

        L.d(TAG, "CardCpuSendCosCmd recvData " + recvData);

        if (!TextUtils.isEmpty(recvData) && recvData.length() > 10) {
            L.d(TAG, "CardCpuSendCosCmd strRecv len " + recvData.length() + " " + recvData);
            int stateByte = CardReaderUtils.hexToInt(recvData.substring(4, 6));
            Log.d(TAG, "CardCpuSendCosCmd stateByte " + Integer.toHexString(stateByte));
            // Null here, unlike the "" for a missing reply, tells callers the reader answered with
            // something other than an APDU response.
            if (stateByte != 0x21) {
                res = null;
            } else {
                // 获取返回数据
                String str_len = recvData.substring(2, 4);
                int data_len = CardReaderUtils.hexToInt(str_len);
                Log.d(TAG, "CardCpuSendCosCmd str_len " + str_len + " len " + len + " data_len " + data_len);
                // Needs at least the status byte and trailing byte, and a payload that fits in the
                // received text.
                if (data_len < 2 || 6 + (data_len - 2) * 2 > recvData.length()) {
                    Log.e(TAG, "CardCpuSendCosCmd package length error !");
                    res = null;
                } else {
                    // Example: data_len 6 yields chars 6..14, i.e. 4 payload bytes.
                    res = recvData.substring(6, 6 + (data_len - 2) * 2);
                    int allLen = 2 + data_len * 2 + 2;
                    if (allLen != recvData.length()) {
                        Log.e(TAG, "CardCpuSendCosCmd package length error !");
                    }
                }
            }
        }

        // Skipped for null and "", so both reach the caller unchanged.
        if (!TextUtils.isEmpty(res)) {
            res = res.toLowerCase();
            L.d(TAG, "operationAPDU res length " + res.length());
        }

        L.d(TAG, "operationAPDU res " + res);
        return res;
    }

    /**
     * Type B APDUs are not supported: always "".
     */
    @Override
    public String operationAPDUTypeB(String APDUHexStr) {
        return "";
    }

    /**
     * Sends the bytes exactly as given, with no framing or checksum added, and returns whatever
     * arrives as hex, or "" for null input or no reply.
     */
    @Override
    public String dirSendByte(byte[] data) {
        if (data == null) {
            return "";
        }

        byte[] recvBuff = new byte[1024];
        int len = 0;
        String recvData = "";

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();

        // The caller must supply a complete frame, since nothing here checks the reply's status.
        SerialPort.sendData(data, 0, data.length);

        L.d(TAG, "dirSendByte sendData " + CardReaderUtils.byteArray2HexString(data, data.length));

        len = SerialPort.recvData(recvBuff, 0, recvBuff.length, 200, 30);
        if (len > 0) {
            recvData = CardReaderUtils.byteArray2HexString(recvBuff, len);
            L.d(TAG, "dirSendByte recvData " + recvData);
        }

        return recvData;
    }

    /**
     * Changing the baud rate is not supported: always false.
     */
    @Override
    public boolean modifyBaudpara(int uBaudPara) {
        return false;
    }
}
