/*
 * Drives a serial-port card reader through static state alone. An initCardReader overload picks
 * the device path and power file, writes "1" to the power file, then creates a TmpSerialPortUtil,
 * attaches the data callback and opens the port. sendData and setDataCallBack use that shared
 * handle and do nothing until an init has set it or after deInitCardReader has cleared it.
 * deInitCardReader closes the port, clears the handle and writes "0" to the power file.
 */
package com.galvefen.nfc.uartnfc;

import android.text.TextUtils;

import com.android.TmpSerialPortDataCallBack;
import com.android.TmpSerialPortUtil;
import com.galvefen.util.L;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;

public class LFReader {
  /**
   * Used by every initCardReader overload. It is replaced by a non-empty ro.nuart.path property or
   * by the uartPath argument.
   */
  public static String UART_NFC_PATH = "/dev/ttyS1";
  /**
   * An empty or null value turns off both the "1" write at init and the "0" write at deinit.
   */
  public static String UART_NFC_POWER = "/sys/class/gpio/gpio1191/value";

  public static TmpSerialPortUtil serialPortUtil;

  /**
   * LFReader has no instance fields, so the object returned by getInstance carries no state of its
   * own.
   */
  public volatile static LFReader instance = null;

  /**
   * Writes only to a file that already exists, so a wrong path creates nothing. Write errors are
   * printed and swallowed, which leaves the caller no signal.
   */
  public static void writeValueToFile(File targetFile, String value) {

    if (!targetFile.exists()) {
      return;
    }

    try (FileWriter fileWriter = new FileWriter(targetFile)) {
      fileWriter.write(value);
      fileWriter.flush();

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Powers the reader on.
   */
  public static void turnTmpNfcPower() {
    if (!TextUtils.isEmpty(UART_NFC_POWER)) {
      writeValueToFile(new File(UART_NFC_POWER), "1");
    }
  }

  public static LFReader getInstance() {
    if (instance == null) {
      synchronized (LFReader.class) {
        instance = new LFReader();
      }
    }
    return instance;
  }

  /**
   * init tmp card reader UART path and power path
   */
  public static void initTmpNFCReaderUartPath() {
    // Each property is read in its own try, so a failure reading the path does not stop the power
    // lookup. On failure or an empty result, the field keeps its current value.
    try {
      String path;
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class);
      path = (String) get.invoke(null, "ro.nuart.path");
      if (!TextUtils.isEmpty(path)) {
        UART_NFC_PATH = path;
      }
      L.d("LFReader", "LFReader UART_NFC_PATH : " + UART_NFC_PATH);
    } catch (Exception e) {
      L.d("LFReader", "LFReader UART_NFC_PATH : " + e.getMessage());
    }
    try {
      String power;
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class);
      power = (String) get.invoke(null, "ro.nuart.power");
      if (!TextUtils.isEmpty(power)) {
        UART_NFC_POWER = power;
      }
      L.d("LFReader", "LFReader UART_NFC_POWER : " + UART_NFC_POWER);
    } catch (Exception e) {
      L.d("LFReader", "LFReader UART_NFC_POWER : " + e.getMessage());
    }
  }

  /**
   * Paths are resolved before power-on, and the port opens only after power-on. Each call replaces
   * the shared handle.
   */
  public static void initCardReader(TmpSerialPortDataCallBack callBack) {
    //默认板子rom提供target file
    initTmpNFCReaderUartPath();
    turnTmpNfcPower();
    serialPortUtil = new TmpSerialPortUtil();
    serialPortUtil.setSerialPortDataCallBack(callBack);
    //初始化端口号、初始化波特率、采用什么校验方式
    serialPortUtil.initSerialPort(UART_NFC_PATH, 9600, 0);
  }

  public static void initCardReader(int baudRate, TmpSerialPortDataCallBack callBack) {
    //默认板子rom提供target file
    initTmpNFCReaderUartPath();
    turnTmpNfcPower();
    serialPortUtil = new TmpSerialPortUtil();
    serialPortUtil.setSerialPortDataCallBack(callBack);
    //初始化端口号、初始化波特率、采用什么校验方式
    serialPortUtil.initSerialPort(UART_NFC_PATH, baudRate, 0);
  }

  /**
   * Skips the property lookup, so these arguments stay in force.
   */
  public static void initCardReader(String uartPath, String powerPath,
      int baudRate, TmpSerialPortDataCallBack callBack) {
    UART_NFC_PATH = uartPath;
    UART_NFC_POWER = powerPath;
    turnTmpNfcPower();
    serialPortUtil = new TmpSerialPortUtil();
    serialPortUtil.setSerialPortDataCallBack(callBack);
    //初始化端口号、初始化波特率、采用什么校验方式
    serialPortUtil.initSerialPort(UART_NFC_PATH, baudRate, 0);
  }

  public static void setDataCallBack(TmpSerialPortDataCallBack callBack) {
    if (serialPortUtil != null) {
      serialPortUtil.setSerialPortDataCallBack(callBack);
    }
  }

  public static void sendData(byte[] data) {

    if (serialPortUtil != null) {
      serialPortUtil.sendOrder(data);
    }
  }

  public static void deInitCardReader() {

    if (serialPortUtil != null) {
      serialPortUtil.closeSerialPort();
      serialPortUtil = null;
    }
    // Runs even when no port was open.
    if (!TextUtils.isEmpty(UART_NFC_POWER)) {
      writeValueToFile(new File(UART_NFC_POWER), "0");
    }
  }
}
