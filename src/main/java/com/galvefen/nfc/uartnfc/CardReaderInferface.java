package com.galvefen.nfc.uartnfc;

/**
 * What every UART card reader driver offers, so a caller can hold any of them by this type:
 * {@code CardReaderInferface reader = new FXWCardReader();}. A driver whose reader lacks a
 * feature returns "", null or false for it.
 */
public interface CardReaderInferface {

    void setUart(int type);

    void initHwParam();

    void initCardReader();

    void deInitCardReader();

    void setIsReadIdNeedBeep(boolean isNeed);

    boolean getIsReadIdNeedBeep();

    void setIgnoreTheSameCard(boolean isIgnore);

    boolean getIgnoreTheSameCard();

    void beep();

    boolean modifyBaudpara(int bf);

    String readCardNo();

    String readIdCardHwNo();

    String readM1CardNo();

    byte[] readM1CardChunkData(int chKeyAType, int chSectorNo, byte[] chPassword);

    boolean writeM1CardChunkData(int chKeyAType, int chSectorNo, byte[] chPassword, byte[] chunkData);

    String getNFCHWVersion();

    String getCardType();

    String getAtqaSak();

    void powerOnAntenna();

    void powerOffAntenna();

    String readCpuCardNo();

    byte[] resetCpuCard();

    byte[] resetIdCard();

    String[] CardCpuSendCosCmd(byte[] cosCmd);

    String operationAPDU(String strAPDU);

    String operationAPDUTypeB(String strAPDU);

    String dirSendByte(byte[] pData);
}
