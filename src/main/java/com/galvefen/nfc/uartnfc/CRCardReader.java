/*
 * Drives a contactless card module over a serial port: it switches the module's power through a
 * GPIO file, opens the UART and exchanges framed packets for card numbers, M1 block reads and
 * writes, card type, CPU card reset and APDUs. Most commands follow one path: build a frame, clear
 * both SerialPort caches, send, wait in recvData, unescape with buildReceivePkg, hex-encode, then
 * take the status from hex chars 16-17 and the data from char 18. setUart and initHwParam choose
 * the paths before initCardReader opens the port. The firmware version, cached statically by
 * readCardNo, picks how M1 blocks are read and written.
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

public class CRCardReader implements CardReaderInferface {
    private static final String TAG =  "CRCardReader";

    /**
     * Card number returned by the previous readCardNo. It is overwritten on each read that is not
     * suppressed, including with an empty string when no card answered, and that is what lets the
     * same card be reported again after a gap.
     */
    public String mLastCardNum = "";
    /**
     * When true, readCardNo calls beep after it reads a non-empty number.
     */
    public boolean mIsBeepRead = false;
    /**
     * When true, readCardNo returns an empty string for a number equal to mLastCardNum.
     */
    public boolean mIsIgnoreSameCard = false;

    /**
     * Power file and serial device that initCardReader and deInitCardReader actually use. setUart
     * and initHwParam both overwrite these two fields, so whichever of them runs last decides.
     */
    public String mGpioPowerPath = "/sys/class/gpio/gpio1191/value";
    public String mUartPath = "/dev/ttyS1";

    /**
     * Candidate pairs that setUart copies into mGpioPowerPath and mUartPath for types 2, 3 and 4.
     */
    public String mGpio2ndPowerPath = "/sys/class/gpio/gpio1191/value";
    public  String mUart2ndPath = "/dev/ttyS2";

    public String mGpio3rdPowerPath = "/sys/class/gpio/gpio1191/value";
    public String mUart3rdPath = "/dev/ttyS3";

    public String mGpio4thPowerPath = "/sys/class/gpio/gpio1014/value";
    public String mUart4thPath = "/dev/ttyS4";

    /**
     * Static, so the firmware check is shared by all instances and made once per process. It only
     * becomes true when a non-empty version was read, so readCardNo keeps asking until one
     * arrives.
     */
    public static boolean mbFirmWareChecked = false;
    /**
     * Version text decoded by getNFCHWVersion. The M1 read and write methods compare it to choose
     * the single-command branch.
     */
    public static String mstrFirmwareVersion = "";

    public CRCardReader() {
    }

    /**
     * Writes a value to a sysfs-style file such as a GPIO value node. A missing file is skipped
     * without error and an IOException is only printed, so callers cannot tell whether the power
     * state changed. try-with-resources closes the writer on both paths.
     */
    public final void writeSysFile(File sysFile,String writeStr) {
        if (!sysFile.exists()) {
            return;
        }
        try (FileWriter fw = new FileWriter(sysFile)) {
            fw.write(writeStr);
            fw.flush();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Frames a command with the AA BB header, appends an XOR checksum and escapes every 0xAA with a following 0x00
    public final byte[] buildSendPkg(byte[] srcPkg) {

        // Scratch buffer, so the escaped frame (header, length, body and checksum) must fit in
        // 1024 bytes.
        byte[] dstPkg = new byte[1024];
        byte chCheckcodeSend = 0;
        dstPkg[0] = (byte) 0xAA;
        dstPkg[1] = (byte) 0xBB;
        int dstOffSet = 2;
        // The length field is little-endian and counts the body bytes that follow it plus the
        // checksum, so sendLen - 1 body bytes are read from srcPkg[2] on. srcPkg must hold at
        // least sendLen + 1 bytes, and anything past that is not sent. Example: {5,0,0,0,5,2}
        // gives sendLen 5 and a 4-byte body.
        int sendLen = (srcPkg[0] & 0xff) + ((srcPkg[1]&0xff) <<8);
        int aaCnt = 0;

        L.d(TAG,"buildSendPkg sendleg " + sendLen);

        // Only the low length byte goes through the 0xAA escape check. The checksum below does not
        // include either length byte.
        dstPkg[dstOffSet] = srcPkg[0];
        if ((dstPkg[dstOffSet] & 0xff)== 0xaa) {
            dstOffSet++;
            dstPkg[dstOffSet] = 0x00;
            aaCnt ++;
        }
        dstOffSet++;
        dstPkg[dstOffSet] = srcPkg[1];

        dstOffSet++;

        // The XOR is taken over the raw body bytes before escaping, so an inserted 0x00 never
        // affects it. Tracing {5,0,0,0,5,2}: 0^0^5^2 = 7, which gives AA BB 05 00 00 00 05 02 07,
        // the same frame that readCardNo sends as a literal.
        for (int i = 0;i < sendLen -1;i++) {
            chCheckcodeSend ^= srcPkg[i+2];
            dstPkg[dstOffSet] = srcPkg[i+2];

            if ((dstPkg[dstOffSet] & 0xff)== 0xaa) {
                dstOffSet ++;
                dstPkg[dstOffSet] = 0x00;
                aaCnt ++;
            }
            dstOffSet++;
        }
        // The checksum is escaped like any other byte after the header, so a checksum of 0xAA goes
        // out as AA 00.
        dstPkg[dstOffSet] = chCheckcodeSend;
        if ((dstPkg[dstOffSet] & 0xff)== 0xaa) {
            dstOffSet ++;
            dstPkg[dstOffSet] = 0x00;
            aaCnt ++;
        }

        // dstOffSet indexes the last byte written, so the frame is dstOffSet + 1 bytes long.
        byte[] dstPkgReal = new byte[dstOffSet +1];
        System.arraycopy(dstPkg, 0, dstPkgReal, 0, dstOffSet +1);

        L.d(TAG,"buildSendPkg AACnt "+ aaCnt);
        return dstPkgReal;
    }

    // Removes the 0x00 that follows each escaped 0xAA in a received frame
    public final byte[] buildReceivePkg(byte[] srcPkg) {
        byte[] dstPkg = new byte[1024];
        int dstOffSet = 2;
        int srcOffSet = 2;
        int aaCnt = 0;

        // The two header bytes are copied as they are, and the scan starts after them.
        dstPkg[0] = srcPkg[0];
        dstPkg[1] = srcPkg[1];

        // Each 0xAA followed by 0x00 keeps the 0xAA and skips the 0x00, so 07 00 AA 00 12 becomes
        // 07 00 AA 12. A final 0xAA with nothing after it is kept. srcPkg needs at least two bytes
        // and at most 1024.
        while (srcOffSet < srcPkg.length) {

            dstPkg[dstOffSet] = srcPkg[srcOffSet];

            if (((srcPkg[srcOffSet] & 0xff) == 0xaa) && (srcOffSet + 1 < srcPkg.length)
                    && ((srcPkg[srcOffSet + 1] & 0xff) == 0x00)) {
                srcOffSet ++;
                aaCnt ++;
            }

            dstOffSet ++;
            srcOffSet ++;

       }
        // dstOffSet has already moved past the last byte written, so it equals the unescaped
        // length.
        byte[] dstPkgReal = new byte[dstOffSet];
        System.arraycopy(dstPkg, 0, dstPkgReal, 0, dstOffSet);
        L.d(TAG,"buildReceivePkg AACnt "+ aaCnt);
        return dstPkgReal;
    }

    // Returns the data part of a received hex frame, or null if the length field does not fit the frame
    private static String getPayloadHex(String strRecv, int chDataLen) {
        // Data starts at hex offset 18: header 4 chars, length 4, four more bytes 8, status 2. The
        // length field counts those four bytes, the status, the data and the checksum, so the data
        // is chDataLen - 6 bytes and the checksum is left out. Example: chDataLen 22 gives end 18
        // + 32 = 50, a 16-byte payload.
        int end = 18 + (chDataLen * 2 - 6 * 2);
        // A length under 6, or one that runs past the received text, yields null instead of a
        // substring exception.
        if (end < 18 || end > strRecv.length()) {
            return null;
        }
        return strRecv.substring(18, end);
    }

    /**
     * Authenticates one sector and returns true only when the reply's status byte is 0. Any other
     * status, a short reply or no reply gives false. The M1 V1 read and write call it before each
     * access.
     */
    public final boolean authM1Card(int chKeyAType, int chSectorNo, byte[] chPassword) {
        // The fixed length 13 counts bytes 2 to 7, a 6-byte key and the checksum (6 + 6 + 1), so
        // it matches a 6-byte chPassword. buildSendPkg sends as many bytes as the length field
        // states. chPassword must not be null.
        byte[] sendbuff = new byte[8+chPassword.length];
        sendbuff[0] = 13; // length
        sendbuff[1] = 0x00; // length
        sendbuff[2] = 0x00;
        sendbuff[3] = 0x00;
        sendbuff[4] = 0x07;
        sendbuff[5] = 0x02; // Devid
        sendbuff[6] = (byte) ((chKeyAType == 0) ? 0x60 : 0x61); // Authmode
        sendbuff[7] = (byte) chSectorNo;
        System.arraycopy(chPassword, 0 , sendbuff, 8, chPassword.length);

        byte[] sendData = buildSendPkg(sendbuff);
        byte[] recvbuff = new byte[1024];

        // Both caches are cleared before each send, so leftover bytes from an earlier exchange are
        // not parsed as this reply.
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendData,0,sendData.length);

        L.d(TAG,"authM1Card sendData len " + sendData.length);

        int dwLength = SerialPort.recvData(recvbuff,0,1024,100,10);
        L.d(TAG,"authM1Card recvData len "+dwLength);

        if (dwLength > 0) {
            String strRecv = CardReaderUtils.byteArray2HexString(recvbuff,dwLength);
            L.d(TAG,"authM1Card len "+strRecv.length()+" strRecv " + strRecv);

            byte[] srcPkg = new byte[dwLength];
            System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
            byte[] dstPkg = buildReceivePkg(srcPkg);
            strRecv = CardReaderUtils.byteArray2HexString(dstPkg,dstPkg.length);
            L.d(TAG,"authM1Card buildReceivePkg len "+strRecv.length()+" strRecv " + strRecv);

            // More than 18 hex characters means the status byte at chars 16-17 and at least one
            // byte after it are present.
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                int nStateByte = CardReaderUtils.hexToInt(strRecv
                        .substring(16, 18));
                L.d(TAG,"authM1Card stateByte " + nStateByte );
                switch (nStateByte) {
                    case 0:
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Only copies paths into the active fields, so it takes effect at the next initCardReader.
     * Types other than 2, 3 and 4, including 1, fall back to the third pair.
     */
    @Override
    public void setUart(int type) {
        switch (type) {
            case 2:
                mGpioPowerPath = mGpio2ndPowerPath;
                mUartPath = mUart2ndPath;
                break;
            case 3:
                mGpioPowerPath = mGpio3rdPowerPath;
                mUartPath = mUart3rdPath;
                break;
            case 4:
                mGpioPowerPath = mGpio4thPowerPath;
                mUartPath = mUart4thPath;
                break;
            default:
                mGpioPowerPath = mGpio3rdPowerPath;
                mUartPath = mUart3rdPath;
                break;
        }
    }

    /**
     * Reads the UART and power paths from the ro.nuart.path and ro.nuart.power system properties
     * through reflection on android.os.SystemProperties. The current field is kept when a property
     * is empty or the lookup throws. The two lookups sit in separate try blocks, so a failure in
     * one does not skip the other.
     */
    @Override
    public void initHwParam() {
        String strNfcUart = null;
        String strNfcGpio = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            strNfcUart = (String)get.invoke(null, "ro.nuart.path");
            if (!TextUtils.isEmpty(strNfcUart)) {
                mUartPath = strNfcUart;
            }
            L.d(TAG,"UART_NFC_PATH : " + mUartPath);
        } catch (Exception e) {
            L.d(TAG,"UART_NFC_PATH : " + e.getMessage());
        }

        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            strNfcGpio = (String)get.invoke(null, "ro.nuart.power");
            if (!TextUtils.isEmpty(strNfcGpio)) {
                mGpioPowerPath = strNfcGpio;
            }
            L.d(TAG,"UART_NFC_POWER : " + mGpioPowerPath);
        } catch (Exception e) {
            L.d(TAG,"UART_NFC_POWER : " + e.getMessage());
        }
    }

    /**
     * Powers the module by writing 1 to the power file, then opens the UART at 115200 baud with 8
     * data bits, 1 stop bit and no parity. It must run before any command method, since all of
     * them use the static SerialPort.
     */
    @Override
    public void initCardReader() {

        writeSysFile(new File(mGpioPowerPath),"1");
        SerialPort.init(mUartPath, 115200, 0, 8, 1, 'N');
    }

    /**
     * Closes the port first and then writes 0 to cut power, the reverse order of initCardReader.
     */
    @Override
    public void deInitCardReader() {
        SerialPort.deInit();
        writeSysFile(new File(mGpioPowerPath),"0");
    }

    @Override
    public void setIsReadIdNeedBeep(boolean isNeed) {
        mIsBeepRead = isNeed;
    }

    @Override
    public boolean getIsReadIdNeedBeep() {
        return mIsBeepRead;
    }

    @Override
    public void setIgnoreTheSameCard(boolean isIgnore) {
        mIsIgnoreSameCard = isIgnore;
    }

    @Override
    public boolean getIgnoreTheSameCard() {
        return mIsIgnoreSameCard;
    }

    @Override
    public void beep() {

    }

    /**
     * Asks the module to change its rate, sending bf as a single byte. The local port keeps the
     * rate it was opened with in initCardReader. Length 6 counts bytes 2 to 6 plus the checksum.
     * Returns true only for a reply with status 0.
     */
    @Override
    public boolean modifyBaudpara(int bf) {
        byte[] sendbuff = new byte[7];
        sendbuff[0] = 6;
        sendbuff[1] = (byte)0x00; // length
        sendbuff[2] = (byte)0x00;
        sendbuff[3] = (byte)0x00;
        sendbuff[4] = 1;
        sendbuff[5] = 1; // Devid
        sendbuff[6] = (byte)bf;

        byte[] sendData = buildSendPkg(sendbuff);
        byte[] recvbuff = new byte[1024];

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendData,0,sendData.length);
        L.d(TAG,"modifyBaudpara sendData "
                + CardReaderUtils.byteArray2HexString(sendData,sendData.length));

        int dwLength = SerialPort.recvData(recvbuff,0,1024,150,20);
        L.d(TAG,"modifyBaudpara recvData " + dwLength);

        if (dwLength > 0) {

            String strRecv = CardReaderUtils.byteArray2HexString(recvbuff,dwLength);
            L.d(TAG,"modifyBaudpara recvData len "+strRecv.length() + " recvData " + strRecv);

            byte[] srcPkg = new byte[dwLength];
            System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
            byte[] dstPkg = buildReceivePkg(srcPkg);
            strRecv = CardReaderUtils.byteArray2HexString(dstPkg,dstPkg.length);
            L.d(TAG,"modifyBaudpara buildReceivePkg recvData len "+strRecv.length() + " recvData " + strRecv);

            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                int nStateByte = CardReaderUtils.hexToInt(strRecv
                        .substring(16, 18));
                L.d(TAG,"modifyBaudpara stateByte " + nStateByte );
                switch (nStateByte) {
                    case 0:
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the card number as eight lower-case hex characters. It returns an empty string when
     * no card answered, and also when the number repeats mLastCardNum while mIsIgnoreSameCard is
     * set.
     */
    @Override
    public String readCardNo() {

            // The first call that gets a non-empty version stores it for the M1 branch choice.
            // Until that happens, each call adds a version exchange before the number request.
            if (mbFirmWareChecked == false) {
                String strNfcHwVersion = getNFCHWVersion();
                if (!TextUtils.isEmpty(strNfcHwVersion )) {
                    mstrFirmwareVersion = strNfcHwVersion;
                    mbFirmWareChecked = true;
                    Log.e(TAG,"checkFwVersion " + mstrFirmwareVersion );
                }
            }

            // Prebuilt frame: length 5, body 00 00 05 02, checksum 00^00^05^02 = 07. No byte after
            // the header is 0xAA, so no escaping is needed.
            byte[] sendbuff = { (byte) 0xAA, (byte) 0xBB, 5, 0, 0, 0, 5, 2, 7 };

            byte[] recvbuff = new byte[512];

            String strCardNum = "";
            String strRecv = "";

            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendbuff, 0, sendbuff.length);
            int dwLength = SerialPort.recvData(recvbuff, 0, recvbuff.length, 120,10);

            L.dCardNo(TAG,
                    "readCardNo sendData "
                            + CardReaderUtils.byteArray2HexString(sendbuff,sendbuff.length));

            // More than 13 raw bytes are required before parsing, and the unescaped text must be
            // longer than 26 hex characters, so that the four data bytes at chars 18 to 26 exist.
            if (dwLength > 13) {
                byte[] srcPkg = new byte[dwLength];
                System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
                byte[] dstPkg = buildReceivePkg(srcPkg);
                strRecv = CardReaderUtils.byteArray2HexString(dstPkg,dstPkg.length);
            }
            L.dCardNo(TAG,
                    "readCardNo recvbuff len " + dwLength + " res " + strRecv);
            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 26) {
                int nStateByte = CardReaderUtils.hexToInt(strRecv
                                       .substring(16, 18));
                switch (nStateByte) {
                    case 0:
                        // Only the first four data bytes are taken as the number, whatever the
                        // length field says.
                        strCardNum = strRecv.substring(18, 26);
                        break;
                    default:
                        break;
                }
            }

            if (!TextUtils.isEmpty(strCardNum)) {
                strCardNum = strCardNum.toLowerCase();
            }
            L.dCardNo(TAG,"readCardNo cardNum " + strCardNum);

            // Suppression needs both numbers to be non-empty, so an empty read never matches.
            // mLastCardNum is not touched here because it already equals the number. Example with
            // ignoring on: reads of a1b2c3d4, a1b2c3d4, nothing, a1b2c3d4 return the number, an
            // empty string, an empty string, then the number again.
            if (!TextUtils.isEmpty(mLastCardNum) && !TextUtils.isEmpty(strCardNum)
                    && mLastCardNum.equals(strCardNum) && mIsIgnoreSameCard) {
                return "";
            }
            // Stored even when empty, which is what clears the repeat check after a read with no
            // card.
            mLastCardNum = strCardNum;
            if (mIsBeepRead && !TextUtils.isEmpty(strCardNum)) {
                beep();
            }
            L.dCardNo(TAG,"readCardNo return cardNum " + strCardNum);
            return strCardNum;
    }

    @Override
    public String readIdCardHwNo() {
        return "";
    }

    /**
     * Same exchange as readCardNo, including the repeat suppression and the mLastCardNum update.
     */
    @Override
    public String readM1CardNo() {
        return readCardNo();
    }

    /**
     * Reads one M1 block and returns its data bytes, or null on any failure. If the stored
     * firmware version matches the expected string, it sends one combined command with key type,
     * block number and key. Other firmware, or a version not yet checked, uses authM1Card followed
     * by a separate read.
     */
    @Override
    public byte[] readM1CardChunkData(int chKeyAType, int chSectorNo, byte[] chPassword) {
        if (mbFirmWareChecked == true && !TextUtils.isEmpty(mstrFirmwareVersion)
                && mstrFirmwareVersion.equals("20221021")) {
            L.d(TAG,"readM1CardChunkDataV2 mode "+ chKeyAType + " chunk "+ chSectorNo);
            if (chPassword != null) {
                // The length field is the array length minus 2, that is 7 + key bytes: bytes 2 to
                // 7, the key and the checksum. The last array slot stays 0 and is never sent,
                // because buildSendPkg stops at the length field and appends its own checksum.
                // With a 6-byte key the array is 15 bytes and the field is 13.
                byte[] sendbuff = new byte[9+chPassword.length];
                sendbuff[0] = (byte) (sendbuff.length-2);
                sendbuff[1] = 0x00; // length
                sendbuff[2] = 0x00;
                sendbuff[3] = 0x00;
                sendbuff[4] = (byte) (0x80);
                sendbuff[5] = 0x02; // Devid
                sendbuff[6] = (byte) ((chKeyAType == 0) ? 0x60 : 0x61); // Authmode
                sendbuff[7] = (byte) chSectorNo;
                System.arraycopy(chPassword, 0 , sendbuff, 8, chPassword.length);
                L.d(TAG,"readM1CardChunkDataV2 readCmd len " + sendbuff.length);

                byte[] sendData = buildSendPkg(sendbuff);
                byte[] recvbuff = new byte[1024];

                SerialPort.clearSendCache();
                SerialPort.clearRecvCache();
                SerialPort.sendData(sendData,0,sendData.length);
                L.d(TAG,"readM1CardChunkDataV2 sendData len " + sendData.length);

                int dwLength = SerialPort.recvData(recvbuff,0,1024,100,10);
                // A reply of 9 bytes or fewer is treated as no answer and gives null.
                if (dwLength > 9) {
                    String strRecv = CardReaderUtils.byteArray2HexString(recvbuff,dwLength);
                    L.d(TAG,"readM1CardChunkDataV2 recvData len "+strRecv.length()+" recvData " + strRecv);

                    byte[] srcPkg = new byte[dwLength];
                    System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
                    byte[] dstPkg = buildReceivePkg(srcPkg);
                    strRecv = CardReaderUtils.byteArray2HexString(dstPkg,dstPkg.length);
                    L.d(TAG,"readM1CardChunkDataV2 buildReceivePkg recvData len "+strRecv.length()+" recvData " + strRecv);

                    if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                        int nStateByte = CardReaderUtils.hexToInt(strRecv.substring(16, 18));
                        L.d(TAG,"readM1CardChunkDataV2 stateByte " + nStateByte );
                        switch (nStateByte) {
                            case 0:
                                // The length is rebuilt from the little-endian hex pair at chars
                                // 4-7, with the low byte at 4-5 and the high byte at 6-7. Example:
                                // "1600" gives 0x0016 = 22.
                                int chDataLen = CardReaderUtils.hexToInt(strRecv.substring(6, 8)) << 8
                                        | CardReaderUtils.hexToInt(strRecv.substring(4, 6));

                                L.d(TAG,"readM1CardChunkDataV2 dataLen " + chDataLen);

                                // A length that does not fit the reply leaves the switch and falls
                                // through to the final return null.
                                String strDataAfter = getPayloadHex(strRecv, chDataLen);
                                if (strDataAfter == null) {
                                    break;
                                }
                                L.e(TAG,"readM1CardChunkDataV2 dataStr len "+strDataAfter.length() + " dataStr " + strDataAfter);

                                return CardReaderUtils.hexToByteArr(strDataAfter);
                        }
                    }
                }
            }
        } else {
            L.d(TAG,"readM1CardChunkDataV1 mode "+ chKeyAType + " chunk "+ chSectorNo);

            // V1 needs a non-null key, since authM1Card reads its length. A failed authentication
            // returns null without sending the read.
            boolean ret = authM1Card(chKeyAType, chSectorNo, chPassword);

            L.d(TAG,"readM1CardChunkDataV1 authRet " + ret);

            if (ret) {
                // Read request with length 6: bytes 2 to 6, the block number last, plus the
                // checksum.
                byte[] sendbuff = new byte[7];
                sendbuff[0] = 6;
                sendbuff[1] = (byte)0x00; // length
                sendbuff[2] = (byte)0x00;
                sendbuff[3] = (byte)0x00;
                sendbuff[4] = 8;
                sendbuff[5] = 2; // Devid
                sendbuff[6] = (byte)chSectorNo;

                byte[] sendData = buildSendPkg(sendbuff);
                byte[] recvbuff = new byte[1024];

                SerialPort.clearSendCache();
                SerialPort.clearRecvCache();
                SerialPort.sendData(sendData,0,sendData.length);
                L.d(TAG,"readM1CardChunkDataV1 sendData "
                        + CardReaderUtils.byteArray2HexString(sendData,sendData.length));

                int dwLength = SerialPort.recvData(recvbuff,0,1024,100,10);
                if (dwLength > 9) {
                    String strRecv = CardReaderUtils.byteArray2HexString(recvbuff,dwLength);
                    L.d(TAG,"readM1CardChunkDataV1 recvData len "+strRecv.length()+" recvData " + strRecv);

                    byte[] srcPkg = new byte[dwLength];
                    System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
                    byte[] dstPkg = buildReceivePkg(srcPkg);
                    strRecv = CardReaderUtils.byteArray2HexString(dstPkg,dstPkg.length);
                    L.d(TAG,"readM1CardChunkDataV1 buildReceivePkg recvData len "+strRecv.length()+" recvData " + strRecv);

                    if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                        int nStateByte = CardReaderUtils.hexToInt(strRecv.substring(16, 18));
                        L.d(TAG, "readM1CardChunkDataV1 stateByte " + nStateByte);
                        switch (nStateByte) {
                            case 0:
                                int chDataLen = CardReaderUtils.hexToInt(strRecv.substring(6, 8)) << 8
                                        | CardReaderUtils.hexToInt(strRecv.substring(4, 6));

                                L.d(TAG, "readM1CardChunkDataV1 dataLen " + chDataLen);

                                String strDataAfter = getPayloadHex(strRecv, chDataLen);
                                if (strDataAfter == null) {
                                    break;
                                }
                                L.e(TAG,"readM1CardChunkDataV1 dataStr len "+strDataAfter.length() + " dataStr " + strDataAfter);

                                return CardReaderUtils.hexToByteArr(strDataAfter);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Writes chunkData to one M1 block and returns true only when the reply has status 0. It
     * chooses its branch the same way as readM1CardChunkData: one combined command on the matching
     * firmware, otherwise authM1Card followed by a write command.
     */
    @Override
    public boolean writeM1CardChunkData(int chKeyAType, int chSectorNo, byte[] chPassword, byte[] chunkData) {
        if (mbFirmWareChecked == true && !TextUtils.isEmpty(mstrFirmwareVersion)
                && mstrFirmwareVersion.equals("20221021")) {
            if (chPassword != null && chunkData != null) {
                L.d(TAG, "writeM1CardChunkDataV2 mode " + chKeyAType + " chunk "
                        + chSectorNo
                        +" chunkData " + CardReaderUtils.byteArray2HexString(chunkData));
                // Same sizing rule as the V2 read: the length field is 7 + key + data bytes, and
                // the last array slot is unused. A 6-byte key and a 16-byte block give a 31-byte
                // array and a length of 29.
                byte[] writeData = new byte[9 + chPassword.length + chunkData.length];
                writeData[0] = (byte) (writeData.length - 2);
                writeData[1] = 0x00; // length
                writeData[2] = 0x00;
                writeData[3] = 0x00;
                writeData[4] = (byte) (0x70);
                writeData[5] = 0x02; // Devid
                writeData[6] = (byte) ((chKeyAType == 0) ? 0x60 : 0x61); // Authmode
                writeData[7] = (byte) chSectorNo;

                System.arraycopy(chPassword, 0, writeData, 8, chPassword.length);
                System.arraycopy(chunkData, 0, writeData, 8 + chPassword.length, chunkData.length);

                L.d(TAG, "writeM1CardChunkDataV2 sendData writeData len " + writeData.length);

                byte[] sendData = buildSendPkg(writeData);
                byte[] recvbuff = new byte[1024];

                SerialPort.clearSendCache();
                SerialPort.clearRecvCache();
                SerialPort.sendData(sendData, 0, sendData.length);
                L.d(TAG, "writeM1CardChunkDataV2 sendData pkg len " + sendData.length);

                int dwLength = SerialPort.recvData(recvbuff, 0, 1024, 100, 10);
                L.d(TAG, "writeM1CardChunkDataV2 recvData len " + dwLength);

                if (dwLength > 9) {
                    String strRecv = CardReaderUtils.byteArray2HexString(recvbuff, dwLength);
                    L.d(TAG, "writeM1CardChunkDataV2 recvData len " + strRecv.length() + " recvData " + strRecv);

                    byte[] srcPkg = new byte[dwLength];
                    System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
                    byte[] dstPkg = buildReceivePkg(srcPkg);
                    strRecv = CardReaderUtils.byteArray2HexString(dstPkg, dstPkg.length);
                    L.d(TAG, "writeM1CardChunkDataV2 buildReceivePkg recvData len " + strRecv.length() + " recvData " + strRecv);

                    if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                        int nStateByte = CardReaderUtils.hexToInt(strRecv
                                .substring(16, 18));
                        L.d(TAG, "writeM1CardChunkDataV2 stateByte " + nStateByte);
                        switch (nStateByte) {
                            case 0:
                                return true;
                        }
                    }
                }
            }
        } else {
            // chunkData must be non-null on this path, since it is hex-logged before any check.
            L.d(TAG, "writeM1CardChunkDataV1 mode " + chKeyAType + " chunk "
                    + chSectorNo +
                    " chunkData " + CardReaderUtils.byteArray2HexString(chunkData));


            boolean ret = authM1Card(chKeyAType, chSectorNo, chPassword);

            L.d(TAG, "writeM1CardChunkDataV1 authRet " + ret);

            if (ret) {
                // The fixed length 22 counts bytes 2 to 6, a 16-byte block and the checksum (5 +
                // 16 + 1), so it fits a 16-byte chunkData.
                byte[] writeData = new byte[7 + chunkData.length];
                byte[] header = new byte[7];
                header[0] = 22;
                header[1] = (byte) 0x00; // length
                header[2] = (byte) 0x00;
                header[3] = (byte) 0x00;
                header[4] = 9;
                header[5] = 2; // Devid
                header[6] = (byte) chSectorNo;

                System.arraycopy(header, 0, writeData, 0, header.length);
                System.arraycopy(chunkData, 0, writeData, header.length, chunkData.length);
                L.d(TAG, "writeM1CardChunkDataV1 sendData writeData "
                        + CardReaderUtils.byteArray2HexString(writeData, writeData.length));

                byte[] sendData = buildSendPkg(writeData);
                byte[] recvbuff = new byte[1024];

                SerialPort.clearSendCache();
                SerialPort.clearRecvCache();
                SerialPort.sendData(sendData, 0, sendData.length);

                L.d(TAG, "writeM1CardChunkDataV1 sendData pkg "
                        + CardReaderUtils.byteArray2HexString(sendData, sendData.length));

                int dwLength = SerialPort.recvData(recvbuff, 0, 1024, 100, 10);
                L.d(TAG, "writeM1CardChunkDataV1 recvData len " + dwLength);

                if (dwLength > 9) {
                    String strRecv = CardReaderUtils.byteArray2HexString(recvbuff, dwLength);
                    L.d(TAG, "writeM1CardChunkDataV1 recvData len " + strRecv.length() + " recvData " + strRecv);

                    byte[] srcPkg = new byte[dwLength];
                    System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
                    byte[] dstPkg = buildReceivePkg(srcPkg);
                    strRecv = CardReaderUtils.byteArray2HexString(dstPkg, dstPkg.length);
                    L.d(TAG, "writeM1CardChunkDataV1 buildReceivePkg recvData len " + strRecv.length() + " recvData " + strRecv);

                    if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                        int nStateByte = CardReaderUtils.hexToInt(strRecv
                                .substring(16, 18));
                        L.d(TAG, "writeM1CardChunkDataV1 stateByte " + nStateByte);
                        switch (nStateByte) {
                            case 0:
                                return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Asks for the module version and returns it as text, or an empty string on any failure. The
     * reply is parsed without buildReceivePkg, so the hex offsets apply to the raw bytes.
     */
    @Override
    public String getNFCHWVersion() {
            // Length 5, body 00 00 04 01, checksum 00^00^04^01 = 05.
            byte[] sendbuff = new byte[]{(byte)0xAA, (byte)0xBB, 5, 0, 0, 0, 4, 1, 5};
            byte[] recvbuff = new byte[512];
            String strRecv = "";
            String strVersion = "";

            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendbuff, 0, sendbuff.length);

            L.d(TAG,"getNFCHWVersion sendData "
                    + CardReaderUtils.byteArray2HexString(sendbuff));

            int dwLength = SerialPort.recvData(recvbuff, 0, recvbuff.length, 120,25);
            if (dwLength > 0) {
                strRecv = CardReaderUtils.byteArray2HexString(recvbuff,dwLength);
                L.d(TAG,"getNFCHWVersion len "+strRecv.length()+" recvbuff " + strRecv);

                // At least 18 raw bytes are required before the status at chars 16-17 is read.
                if (dwLength >= 18) {
                    int nStateByte = CardReaderUtils.hexToInt(strRecv.substring(16, 18));
                    L.d(TAG,"getNFCHWVersion stateByte " + nStateByte );
                    switch (nStateByte) {
                        case 0:
                            int chDataLen = CardReaderUtils.hexToInt(strRecv.substring(6, 8)) << 8
                                    | CardReaderUtils.hexToInt(strRecv.substring(4, 6));

                            L.d(TAG,"getNFCHWVersion dataLen " + chDataLen);

                            String strPayload = getPayloadHex(strRecv, chDataLen);
                            if (strPayload == null) {
                                break;
                            }
                            strVersion = strPayload;
                            L.d(TAG,"getNFCHWVersion version " + strVersion + " version len " + strVersion.length());

                            // When the payload has at least 15 bytes, payload bytes 7 to 14 (hex
                            // chars 14 to 30) are each turned into one character, giving an
                            // eight-character version. A shorter payload is returned as its hex
                            // text.
                            if (strVersion.length() >= 30) {
                                String strVersionFinal = "" + (char)CardReaderUtils.hexToInt(strVersion.substring(14,16))
                                        + (char)CardReaderUtils.hexToInt(strVersion.substring(16,18))
                                        + (char)CardReaderUtils.hexToInt(strVersion.substring(18,20))
                                        + (char)CardReaderUtils.hexToInt(strVersion.substring(20,22))
                                        + (char)CardReaderUtils.hexToInt(strVersion.substring(22,24))
                                        + (char)CardReaderUtils.hexToInt(strVersion.substring(24,26))
                                        + (char)CardReaderUtils.hexToInt(strVersion.substring(26,28))
                                        + (char)CardReaderUtils.hexToInt(strVersion.substring(28,30));
                                strVersion = strVersionFinal;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            L.e(TAG,"getNFCHWVersion version " + strVersion);
            return strVersion;
    }

    /**
     * Polls the card up to three times and classifies its answer. The payload holds the SAK at
     * data byte 4 and the two ATQA bytes at 5 and 6. The ATQA is written high byte first and
     * followed by the SAK. Example: data bytes 08, 00, 04 at 4, 5, 6 give 0400 + 08 = 040008,
     * reported as M1_S50. A code not in the table is returned as its raw six hex characters, and
     * an empty string means all three tries failed.
     */
    @Override
    public String getCardType() {
            String strType = "";
            // Length 5, body 00 00 05 08, checksum 00^00^05^08 = 0D, which is 13.
            byte[] sendbuff = new byte[]{(byte)0xAA, (byte)0xBB, 5, 0, 0, 0, 5, 8, 13};
            byte[] recvbuff = new byte[512];
            String strRecv = "";

            // Only a missing reply, a short reply or a non-zero status goes on to the next try.
            // Once a status-0 reply is parsed, every branch below breaks out of the loop.
            for (int index = 0;index < 3;index++) {
                SerialPort.clearSendCache();
                SerialPort.clearRecvCache();
                SerialPort.sendData(sendbuff, 0, sendbuff.length);

                L.d(TAG,"getCardType sendData "
                        + CardReaderUtils.byteArray2HexString(sendbuff));

                int dwLength = SerialPort.recvData(recvbuff, 0, recvbuff.length, 100,10);
                // Reset on each try, so the ATQA-only test below sees this reply's value.
                String strAtqa = "";
                if (dwLength > 0) {
                    byte[] srcPkg = new byte[dwLength];
                    System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
                    byte[] dstPkg = buildReceivePkg(srcPkg);
                    strRecv = CardReaderUtils.byteArray2HexString(dstPkg, dstPkg.length);
                    L.d(TAG,"getCardType len "+strRecv.length()+" recvbuff " + strRecv);

                    if (dwLength >= 18) {
                        int nStateByte = CardReaderUtils.hexToInt(strRecv.substring(16, 18));
                        L.d(TAG,"getCardType stateByte " + nStateByte );
                        switch (nStateByte) {
                            case 0:
                                String strSak = strRecv.substring(18 + 8, 18 + 10);
                                String strAtqaByte1 = strRecv.substring(18 + 10, 18 + 12);
                                String strAtqaByte2 = strRecv.substring(18 + 12, 18 + 14);
                                strAtqa = strAtqaByte2 + strAtqaByte1;
                                strType = strAtqa + strSak;
                                L.d(TAG,"getCardType recvData strType " + strAtqa);
                                break;
                            default:
                                continue;
                        }
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }

                if (strType.equals("040008")) {
                    strType = "M1_S50";
                    break;
                } else if (strType.equals("020008") || strType.equals("020018")) {
                    strType = "M1_S70";
                    break;
                } else if (strType.equals("040028")) {
                    strType = "CPU_M1";
                    break;
                } else if (strType.equals("080020") || strType.equals("080028")
                        || strType.equals("040020") || strAtqa.equals("0800")) {
                    // Reached for the three listed codes, or for any answer whose ATQA alone is
                    // 0800, whatever the SAK.
                    strType = "CPU";
                    break;
                } else {
                    break;
                }
            }
            L.e(TAG,"getCardType cardType " + strType);
            return strType;
    }

    /**
     * Sends the same poll as getCardType and returns the raw ATQA (high byte first) plus the SAK
     * as six hex characters. It retries up to three times until one is read, and an empty result
     * means no try succeeded.
     */
    @Override
    public String getAtqaSak() {

        String codeAtqaSak = "";
        byte[] sendbuff = new byte[]{(byte)0xAA, (byte)0xBB, 5, 0, 0, 0, 5, 8, 13};

        byte[] recvbuff = new byte[512];

        for (int index = 0;index < 3;index++) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendbuff, 0, sendbuff.length);

            L.d(TAG, "getAtqaSak sendData "
                    + CardReaderUtils.byteArray2HexString(sendbuff));

            int dwLength = SerialPort.recvData(recvbuff, 0, recvbuff.length, 100, 10);
            if (dwLength > 0) {
                byte[] srcPkg = new byte[dwLength];
                System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
                byte[] dstPkg = buildReceivePkg(srcPkg);
                String strRecv = CardReaderUtils.byteArray2HexString(dstPkg, dstPkg.length);
                L.d(TAG, "getAtqaSak len " + strRecv.length() + " recvbuff " + strRecv);

                if (dwLength >= 18) {
                    int nStateByte = CardReaderUtils.hexToInt(strRecv
                            .substring(16, 18));
                    L.d(TAG, "getAtqaSak stateByte " + nStateByte);

                    switch (nStateByte) {
                        case 0:
                            String strSak = strRecv.substring(18 + 8, 18 + 10);
                            String strAtqaByte1 = strRecv.substring(18 + 10, 18 + 12);
                            String strAtqaByte2 = strRecv.substring(18 + 12, 18 + 14);
                            codeAtqaSak = strAtqaByte2 + strAtqaByte1 + strSak;
                            L.d(TAG, "getAtqaSak recvData strType " + codeAtqaSak);
                            break;
                        default:
                            continue;
                    }
                } else {
                    continue;
                }
            } else {
                continue;
            }

            if (!TextUtils.isEmpty(codeAtqaSak)) {
                break;
            }
        }

        L.e(TAG, "getAtqaSak codeAtqaSak " + codeAtqaSak);
        return codeAtqaSak;
    }

    @Override
    public void powerOnAntenna() {

    }

    @Override
    public void powerOffAntenna() {

    }

    /**
     * Same exchange as readCardNo, including the repeat suppression and the mLastCardNum update.
     */
    @Override
    public String readCpuCardNo() {
        return readCardNo();
    }

    /**
     * Sends a fixed reset frame up to three times. It returns the payload of the first status-0
     * reply whose length fits, or null after three misses.
     */
    @Override
    public byte[] resetCpuCard() {

        // Length 9 covers the eight body bytes and the checksum. The final C4 is the XOR of 00 00
        // 10 08 B9 CF 1B B1, and no body byte is 0xAA, so the frame needs no escaping.
        byte[] sendbuff = new byte[] { (byte) 0xaa, (byte) 0xbb, 9, 0, 0, 0,
                16, 8, (byte) (0xB9), (byte) (0xCF), (byte) (0x1B), (byte) (0xB1), (byte) (0xC4)};

        byte[] recvbuff = new byte[512];

        for (int index = 0;index < 3;index++) {
            SerialPort.clearSendCache();
            SerialPort.clearRecvCache();
            SerialPort.sendData(sendbuff, 0, sendbuff.length);
            L.d(TAG, "resetCpuCard  sendData "
                    + CardReaderUtils.byteArray2HexString(sendbuff, sendbuff.length));

            int dwLength = SerialPort.recvData(recvbuff, 0, recvbuff.length, 120, 10);
            if (dwLength > 9) {
                String strRecv = CardReaderUtils.byteArray2HexString(recvbuff, dwLength);
                L.d(TAG,"resetCpuCard recvData len "+strRecv.length()+" recvData " + strRecv);

                byte[] srcPkg = new byte[dwLength];
                System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
                byte[] dstPkg = buildReceivePkg(srcPkg);
                strRecv = CardReaderUtils.byteArray2HexString(dstPkg,dstPkg.length);
                L.d(TAG,"resetCpuCard buildReceivePkg recvData len "+strRecv.length()+" recvData " + strRecv);

                if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                    int nStateByte = CardReaderUtils.hexToInt(strRecv.substring(16, 18));
                    L.d(TAG,"resetCpuCard stateByte " + nStateByte );
                    // A non-zero status or a length that does not fit leaves the switch, and the
                    // loop tries again.
                    switch (nStateByte) {
                        case 0:
                            int chDataLen = CardReaderUtils.hexToInt(strRecv.substring(6, 8)) << 8
                                    | CardReaderUtils.hexToInt(strRecv.substring(4, 6));

                            L.d(TAG,"resetCpuCard dataLen " + chDataLen);

                            String strDataAfter = getPayloadHex(strRecv, chDataLen);
                            if (strDataAfter == null) {
                                break;
                            }
                            L.e(TAG,"resetCpuCard dataStr len "+strDataAfter.length() + " dataStr " + strDataAfter);

                            return CardReaderUtils.hexToByteArr(strDataAfter);
                    }
                }
            } else {
                Log.e(TAG, "resetCpuCard  faild " + index + " len " + dwLength);
            }
        }
        Log.e(TAG, "!!!! resetCpuCard  error !!!! ");

        return null;
    }

    @Override
    public byte[] resetIdCard() {
        return null;
    }

    /**
     * Wraps cosCmd in a reader frame, sends it and returns two hex strings: the last two payload
     * bytes first, then the payload bytes before them. It returns null on failure. cosCmd must be
     * non-null.
     */
    @Override
    public String[] CardCpuSendCosCmd(byte[] cosCmd) {

        L.d(TAG,"CardCpuSendCosCmd cosCmd "
                + CardReaderUtils.byteArray2HexString(cosCmd,cosCmd.length));

        byte [] fixHead = new byte[]{0x00,0x00,0x11,0x02};
        byte [] length = new byte[2];
        // The length field counts the four fixed bytes, the command and the checksum. A 5-byte
        // command gives 10, stored little-endian as 0A 00. readCmd is then 11 bytes, so
        // buildSendPkg reads exactly the 9 bytes that follow the length.
        int nLength = (4 + cosCmd.length + 1);
        length[0] = (byte)(nLength & 0xff);
        length[1] = (byte)((nLength >> 8) &0xff);
        byte [] readCmd = new byte[6+cosCmd.length];
        System.arraycopy(length, 0 , readCmd, 0, 2);
        System.arraycopy(fixHead, 0 , readCmd, 2, 4);
        System.arraycopy(cosCmd, 0 , readCmd, 6, cosCmd.length);
        L.d(TAG,"CardCpuSendCosCmd length "+ readCmd.length + " readCmd "
                + CardReaderUtils.byteArray2HexString(readCmd,readCmd.length));
        byte[] sendData = buildSendPkg(readCmd);
        byte[] recvbuff = new byte[1024];
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendData,0,sendData.length);
        L.d(TAG,"CardCpuSendCosCmd length "+ sendData.length+" sendData "
                + CardReaderUtils.byteArray2HexString(sendData,sendData.length));
        int dwLength = SerialPort.recvData(recvbuff,0,1024,200,30);
        L.d(TAG,"CardCpuSendCosCmd recvData len " + dwLength);

        if (dwLength > 9) {
            String strRecv = CardReaderUtils.byteArray2HexString(recvbuff,dwLength);
            L.d(TAG,"CardCpuSendCosCmd recvData len "+strRecv.length()+" recvData " + strRecv);

            byte[] srcPkg = new byte[dwLength];
            System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
            byte[] dstPkg = buildReceivePkg(srcPkg);
            strRecv = CardReaderUtils.byteArray2HexString(dstPkg,dstPkg.length);
            L.d(TAG,"CardCpuSendCosCmd buildReceivePkg recvData len "+strRecv.length()+" recvData " + strRecv);

            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                int nStateByte = CardReaderUtils.hexToInt(strRecv.substring(16, 18));
                L.d(TAG,"CardCpuSendCosCmd stateByte " + nStateByte );
                switch (nStateByte) {
                    case 0:
                        int chDataLen = CardReaderUtils.hexToInt(strRecv.substring(6, 8)) << 8
                                | CardReaderUtils.hexToInt(strRecv.substring(4, 6));
                        L.d(TAG,"CardCpuSendCosCmd dLen " + chDataLen);
                        String strDataAfter = getPayloadHex(strRecv, chDataLen);
                        // A payload under two bytes cannot be split and gives null.
                        if (strDataAfter == null || strDataAfter.length() < 4) {
                            break;
                        }
                        L.d(TAG,"CardCpuSendCosCmd dataStr len "+strDataAfter.length() + " dataStr " + strDataAfter);

                        // Example: payload A1B2C3D4 gives result2 C3D4 and result1 A1B2, returned
                        // as {"C3D4", "A1B2"}.
                        String result1 = strDataAfter.substring(0,strDataAfter.length() - 4);
                        String result2 = strDataAfter.substring(strDataAfter.length()-4,strDataAfter.length());
                        L.d(TAG,"result1 "+result1);
                        L.d(TAG,"result2 "+result2);

                        return new String[]{result2,result1};
                }
            }
        }

        return null;
    }

    /**
     * Hex-string form of CardCpuSendCosCmd: spaces are removed, the rest is converted to bytes and
     * the same frame is built. It returns the whole payload as hex, including the trailing two
     * bytes. It returns null when the input is empty after removing spaces, and an empty string
     * when the exchange fails. strAPDU must be non-null.
     */
    @Override
    public String operationAPDU(String strAPDU) {

        String strAPDUClear = strAPDU.replace(" ","");
        byte[] recvbuff = new byte[1024];
        if (TextUtils.isEmpty(strAPDUClear )) {
            return null;
        }
        L.d(TAG,"operationAPDU APDUHexStr "+ strAPDU);
        byte [] cosCmd = CardReaderUtils.hexToByteArray(strAPDUClear );
        L.d(TAG,"operationAPDU cosCmd "
                + CardReaderUtils.byteArray2HexString(cosCmd,cosCmd.length));

        byte [] fixHead = new byte[]{0x00,0x00,0x11,0x02};
        byte [] length = new byte[2];
        int nLength = (4 + cosCmd.length + 1);
        length[0] = (byte)(nLength & 0xff);
        length[1] = (byte)((nLength >> 8) &0xff);
        byte [] readCmd = new byte[6+cosCmd.length];
        System.arraycopy(length, 0 , readCmd, 0, 2);
        System.arraycopy(fixHead, 0 , readCmd, 2, 4);
        System.arraycopy(cosCmd, 0 , readCmd, 6, cosCmd.length);

        byte[] sendData = buildSendPkg(readCmd);
        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(sendData,0,sendData.length);
        L.d(TAG,"operationAPDU sendData "
                + CardReaderUtils.byteArray2HexString(sendData,sendData.length));

        int dwLength = SerialPort.recvData(recvbuff,0,1024,150,25);
        L.d(TAG,"operationAPDU recvData len " +dwLength);

        if (dwLength > 9) {
            String strRecv = CardReaderUtils.byteArray2HexString(recvbuff,dwLength);
            L.d(TAG,"operationAPDU recvData len "+strRecv.length()+" recvData " + strRecv);

            byte[] srcPkg = new byte[dwLength];
            System.arraycopy(recvbuff, 0, srcPkg, 0, dwLength);
            byte[] dstPkg = buildReceivePkg(srcPkg);
            strRecv = CardReaderUtils.byteArray2HexString(dstPkg,dstPkg.length);
            L.d(TAG,"operationAPDU buildReceivePkg recvData len "+strRecv.length()+" recvData " + strRecv);

            if (!TextUtils.isEmpty(strRecv) && strRecv.length() > 18) {
                int nStateByte = CardReaderUtils.hexToInt(strRecv.substring(16, 18));
                L.d(TAG,"operationAPDU stateByte " + nStateByte );
                switch (nStateByte) {
                    case 0:
                        int chDataLen = CardReaderUtils.hexToInt(strRecv.substring(6, 8)) << 8
                                | CardReaderUtils.hexToInt(strRecv.substring(4, 6));
                        L.d(TAG,"operationAPDU dataLen " + chDataLen);

                        String strDataAfter = getPayloadHex(strRecv, chDataLen);
                        if (strDataAfter == null) {
                            break;
                        }
                        L.e(TAG,"operationAPDU dataStr len "+strDataAfter.length() + " dataStr " + strDataAfter);
                        return strDataAfter ;
                }
            }
        }

        return "";
    }

    @Override
    public String operationAPDUTypeB(String strAPDU) {
        return "";
    }

    /**
     * Sends pData exactly as given, with no header, checksum or escaping added, and returns the
     * raw reply as hex without unescaping it. An empty string means null input or no reply.
     */
    @Override
    public String dirSendByte(byte[] pData){
        if(pData == null) return "";
        byte[] recvbuff = new byte[1024];

        SerialPort.clearSendCache();
        SerialPort.clearRecvCache();
        SerialPort.sendData(pData, 0, pData.length);

        L.d(TAG, "dirSendByte sendData "
                + CardReaderUtils.byteArray2HexString(pData, pData.length));

        String strRecv = "";

        int dwLength = SerialPort.recvData(recvbuff, 0, 1024,200,30);
        if (dwLength > 0) {
            strRecv = CardReaderUtils.byteArray2HexString(recvbuff,dwLength);
            L.d(TAG,"dirSendByte recvData " + strRecv);
        }

        return strRecv;
    }
}
