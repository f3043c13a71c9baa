/*
 * Extracts a card's FCI response, kept as hex text in appData, into public tag value and length
 * pairs. The constructor and setAppData both store the string and call parseTlv, which turns it
 * into bytes and lets parseElements walk it once from start to end. Values are kept as upper-case
 * hex text, and a tag seen twice keeps its last value. Fields are never reset, so a second parse
 * leaves tags it does not meet at their earlier values. Cut-off input stops the walk where it
 * fails, and fields set before that point stay set.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

public class EMV_APP {



  //FCI模板
  public String tag6FValue;
  /**
   * For this template tag the parser stores 1 here and puts the hex of the tag's length byte in
   * tag6FValue, not the template contents. tagA5Len and tagBF0CLen work the same way.
   */
  public int tag6FLen;

  //FCI专用模板
  public String tagA5Value;
  public int tagA5Len;

  //应用首选名称
  public String tag9F12Value;
  public int tag9F12Len;

  //FCI发卡行自定义数据
  public String tagBF0CValue;
  public int tagBF0CLen;

  //ADF名称=AID
  public String tag84Value;
  public int tag84Len;

  //应用标签
  public String tag50Value;
  public int tag50Len;

  //应用优先权指示器
  public String tag87Value;
  public int tag87Len;

  //应用语言优先
  public String tag5F2DValue;
  public int tag5F2DLen;

  //处理选项数据对象列表(PDOL)
  public String tag9F38Value;
  public int tag9F38Len;

  //日志入口
  public String tag9F4DValue;
  public int tag9F4DLen;

  public String tagDF4DValue;
  public int tagDF4DLen;

  public String tagDF61Value;
  public int tagDF61Len;


  /**
   * Holds the hex text last given to the constructor or setAppData.
   */
  public String appData;


  public EMV_APP(String appData) {
    L.d("EMV_APP", "data " + appData);
    this.appData = appData;
    parseTlv(appData);
  }

  public void setAppData(String appData) {
    this.appData = appData;
    parseTlv(appData);
  }

  public String getAppData() {
    return appData;
  }

  /**
   * Short input shows up in parseElements as an IndexOutOfBoundsException subclass from an array
   * read or a substring call. Catching it here stops the scan and keeps the fields set so far.
   */
  public final void parseTlv(String data){
    byte[] bytesData = CardReaderUtils.hexToByteArr(data);
    try {
      parseElements(bytesData, data);
    } catch (IndexOutOfBoundsException e) {
      L.d("EMV_APP", "truncated tlv data " + data);
    }
  }

  /**
   * Flat scan with no recursion: for template tags only the tag and length byte are consumed, so
   * their children are met by the same loop. A one-byte tag advances len + 2 and a two-byte tag
   * len + 3. Unlisted elements are stepped over by EMV_Utils.skipUnlistedElement.
   */
  private void parseElements(byte[] bytesData, String data) {
    int bytesDataLen = bytesData.length;
    L.d("EMV_APP", "bytesDataLen " + bytesDataLen + " data " + data);
    for (int i = 0; i < bytesDataLen; ) {
      // Each step copies the rest of the input and re-encodes it as hex. So dataTmp starts at the
      // current element, and its character offsets are twice the byte offsets.
      byte[] dataTmpByte = new byte[bytesDataLen - i];
      System.arraycopy(bytesData, i, dataTmpByte, 0, dataTmpByte.length);
      String dataTmp = CardReaderUtils.byteArray2HexString(dataTmpByte).toUpperCase();
      L.d("EMV_APP", "i = " + i + " dataTmp " + dataTmp);

      if (dataTmpByte[0] == (byte)0x6F) {
        String tag6F = "6F";
        if (!TextUtils.isEmpty(dataTmp) && "6F".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tag6FLen = 1;
          // Example: "6F1A84..." gives tag6FValue "1A", and i moves by 2 onto the nested 84.
          tag6FValue = dataTmp.substring(2, 2 * (1 + tag6FLen));
          L.d("EMV_APP", "tag_" + tag6F + "_len " + tag6FLen);
          L.d("EMV_APP", "tag_" + tag6F + " " + tag6FValue);
        }
        i = i + tag6FLen + 1;
      } else if (dataTmpByte[0] == (byte)0x84) {
        String tag84 = "84";
        if (!TextUtils.isEmpty(dataTmp) && "84".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          // Short form only: the one byte after the tag is the value size. "8403112233" gives
          // tag84Len 3 and tag84Value "112233", and moves i by 5.
          tag84Len = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          tag84Value = dataTmp.substring(4, 4 + 2 * tag84Len);
          L.d("EMV_APP", "tag_" + tag84 + "_len " + tag84Len);
          L.d("EMV_APP", "tag_" + tag84 + " " + tag84Value);
        }
        i = i + tag84Len + 2;
      } else if (dataTmpByte[0] == (byte)0xA5) {
        String tagA5 = "A5";
        if (!TextUtils.isEmpty(dataTmp) && "A5".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tagA5Len = 1;
          tagA5Value = dataTmp.substring(2, 2 * (1 + tagA5Len));
          L.d("EMV_APP", "tag_" + tagA5 + "_len " + tagA5Len);
          L.d("EMV_APP", "tag_" + tagA5 + " " + tagA5Value);
        }
        i = i + tagA5Len + 1;
      } else if (dataTmpByte[0] == (byte)0x50) {
        String tag50 = "50";
        if (!TextUtils.isEmpty(dataTmp) && "50".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          // tag50Value stays as hex, and the label bytes are not turned into text.
          tag50Len = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          tag50Value = dataTmp.substring(4, 4 + 2 * tag50Len);
          L.d("EMV_APP", "tag_" + tag50 + "_len " + tag50Len);
          L.d("EMV_APP", "tag_" + tag50 + " " + tag50Value);
        }
        i = i + tag50Len + 2;
      } else if (dataTmpByte[0] == (byte)0x87) {
        String tag87 = "87";
        if (!TextUtils.isEmpty(dataTmp) && "87".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tag87Len = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          tag87Value = dataTmp.substring(4, 4 + 2 * tag87Len);
          L.d("EMV_APP", "tag_" + tag87 + "_len " + tag87Len);
          L.d("EMV_APP", "tag_" + tag87 + " " + tag87Value);
        }
        i = i + tag87Len + 2;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x38) {
        String tag9F38 = "9F38";
        if (!TextUtils.isEmpty(dataTmp) && "9F38".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          // "9F3803AABBCC" gives tag9F38Len 3 and tag9F38Value "AABBCC", and i moves by 6 past
          // tag, length and value.
          tag9F38Len = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F38Value = dataTmp.substring(6, 6 + 2 * tag9F38Len);
          L.d("EMV_APP", "tag_" + tag9F38 + "_len " + tag9F38Len);
          L.d("EMV_APP", "tag_" + tag9F38 + " " + tag9F38Value);
        }
        i = i + tag9F38Len + 3;
      } else if (dataTmpByte[0] == (byte)0x5F && dataTmpByte[1] == (byte)0x2D) {
        String tag5F2D = "5F2D";
        if (!TextUtils.isEmpty(dataTmp) && "5F2D".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag5F2DLen = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag5F2DValue = dataTmp.substring(6, 6 + 2 * tag5F2DLen);
          L.d("EMV_APP", "tag_" + tag5F2D + "_len " + tag5F2DLen);
          L.d("EMV_APP", "tag_" + tag5F2D + " " + tag5F2DValue);
        }
        i = i + tag5F2DLen + 3;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x12) {
        String tag9F12 = "9F12";
        if (!TextUtils.isEmpty(dataTmp) && "9F12".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag9F12Len = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F12Value = dataTmp.substring(6, 6 + 2 * tag9F12Len);
          L.d("EMV_APP", "tag_" + tag9F12 + "_len " + tag9F12Len);
          L.d("EMV_APP", "tag_" + tag9F12 + " " + tag9F12Value);
        }
        i = i + tag9F12Len + 3;
      } else if (dataTmpByte[0] == (byte)0xBF && dataTmpByte[1] == (byte)0x0C) {
        String tagBF0C = "BF0C";
        if (!TextUtils.isEmpty(dataTmp) && "BF0C".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tagBF0CLen = 1;
          // "BF0C05..." gives tagBF0CValue "05".
          tagBF0CValue = dataTmp.substring(4, 4 + 2 * tagBF0CLen);
          L.d("EMV_APP", "tag_" + tagBF0C + "_len " + tagBF0CLen);
          L.d("EMV_APP", "tag_" + tagBF0C + " " + tagBF0CValue);
        }
        // skip only the tag and length bytes so the nested tags are parsed
        i = i + tagBF0CLen + 2;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x4D) {
        String tag9F4D = "9F4D";
        if (!TextUtils.isEmpty(dataTmp) && "9F4D".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag9F4DLen = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F4DValue = dataTmp.substring(6, 6 + 2 * tag9F4DLen);
          L.d("EMV_APP", "tag_" + tag9F4D + "_len " + tag9F4DLen);
          L.d("EMV_APP", "tag_" + tag9F4D + " " + tag9F4DValue);
        }
        i = i + tag9F4DLen + 3;
      } else if (dataTmpByte[0] == (byte)0xDF && dataTmpByte[1] == (byte)0x4D) {
        String tagDF4D = "DF4D";
        if (!TextUtils.isEmpty(dataTmp) && "DF4D".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tagDF4DLen = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tagDF4DValue = dataTmp.substring(6, 6 + 2 * tagDF4DLen);
          L.d("EMV_APP", "tag_" + tagDF4D + "_len " + tagDF4DLen);
          L.d("EMV_APP", "tag_" + tagDF4D + " " + tagDF4DValue);
        }
        i = i + tagDF4DLen + 3;
      } else if (dataTmpByte[0] == (byte)0xDF && dataTmpByte[1] == (byte)0x61) {
        String tagDF61 = "DF61";
        if (!TextUtils.isEmpty(dataTmp) && "DF61".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tagDF61Len = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tagDF61Value = dataTmp.substring(6, 6 + 2 * tagDF61Len);
          L.d("EMV_APP", "tag_" + tagDF61 + "_len " + tagDF61Len);
          L.d("EMV_APP", "tag_" + tagDF61 + " " + tagDF61Value);
        }
        i = i + tagDF61Len + 3;
      } else {
        // Any element not matched above lands here, including 9F, 5F, BF or DF followed by an
        // unlisted second byte. The scan resumes at the index this returns.
        i = EMV_Utils.skipUnlistedElement(bytesData, i);
      }
    }
  }

  /**
   * Returns the PDOL hex from the last 9F38 met, or null if no parse has seen one.
   */
  public String getPDOLVal() {
    return tag9F38Value;
  }
}
