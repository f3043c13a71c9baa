/*
 * Pulls application entries out of a directory-style response: 61 templates carrying 4F, 50 and
 * 87, possibly wrapped in 6F, A5 and BF0C. The constructor or setEnvData stores the hex text in
 * envData, and parseTlv parses it through parseElements in one flat pass. Each listed tag fills
 * its public value and length pair as it is met. Because every match overwrites its field, data
 * holding several 61 entries leaves the fields describing the last one.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

public class EMV_ENV {


	//应用标识符,AID
	public String tag4FValue;
	public int tag4FLen;

	//应用标签
	public String tag50Value;
	public int tag50Len;

	//应用优先权指示器
	public String tag87Value;
	public int tag87Len;

	//FCI模板
	public String tag6FValue;
	public int tag6FLen;

	//FCI专用模板
	public String tagA5Value;
	public int tagA5Len;

	//ADF名称=AID
	public String tag84Value;
	public int tag84Len;

	//FCI发卡行自定义数据
	public String tagBF0CValue;
	public int tagBF0CLen;

	//应用模版
	public String tag61Value;
	public int tag61Len;


  /**
   * Holds the hex text last given to the constructor or setEnvData.
   */
  public String envData;


	/**
	 * Leaves every field null or 0 until setEnvData supplies data.
	 */
	public EMV_ENV() {

	}
	public EMV_ENV(String envData) {
    L.d("EMV_ENV", "data " + envData);
    this.envData = envData;
		parseTlv(envData);
	}

  public void setEnvData(String envData) {
    this.envData = envData;
    parseTlv(envData);
  }

  public String getEnvData() {
    return envData;
  }

  /**
   * Short or cut-off input makes parseElements throw an IndexOutOfBoundsException subclass, which
   * is caught here. The scan stops, and the fields set so far remain.
   */
  public final void parseTlv(String data) {
    byte[] bytesData = CardReaderUtils.hexToByteArr(data);
    try {
      parseElements(bytesData, data);
    } catch (IndexOutOfBoundsException e) {
      L.d("EMV_ENV", "truncated tlv data " + data);
    }
  }

  private void parseElements(byte[] bytesData, String data) {
    int bytesDataLen = bytesData.length;
    L.d("EMV_ENV", "bytesDataLen " + bytesDataLen + " data " + data);
    // Template tags 6F, A5, BF0C and 61 consume only the tag and length byte. Unlisted elements
    // are stepped over by EMV_Utils.skipUnlistedElement.
    for (int i = 0; i < bytesDataLen; ) {
      // The rest of the input is copied and re-encoded as hex on every step, so dataTmp always
      // begins at the current element.
      byte[] dataTmpByte = new byte[bytesDataLen - i];
      System.arraycopy(bytesData, i, dataTmpByte, 0, dataTmpByte.length);
      String dataTmp = CardReaderUtils.byteArray2HexString(dataTmpByte).toUpperCase();
      L.d("EMV_ENV", "i = " + i + " dataTmp " + dataTmp);

      if (dataTmpByte[0] == (byte)0x6F) {
        String tag6F = "6F";
        if (!TextUtils.isEmpty(dataTmp) && "6F".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tag6FLen = 1;
          tag6FValue = dataTmp.substring(2, 2 * (1 + tag6FLen));
          L.d("EMV_ENV", "tag_" + tag6F + "_len " + tag6FLen);
          L.d("EMV_ENV", "tag_" + tag6F + " " + tag6FValue);
        }
        i = i + tag6FLen + 1;
      } else if (dataTmpByte[0] == (byte) 0x84) {
        String tag84 = "84";
        if (!TextUtils.isEmpty(dataTmp) && "84".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tag84Len = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          tag84Value = dataTmp.substring(4, 4 + 2 * tag84Len);
          L.d("EMV_ENV", "tag_" + tag84 + "_len " + tag84Len);
          L.d("EMV_ENV", "tag_" + tag84 + " " + tag84Value);
        }
        i = i + tag84Len + 2;
      } else if (dataTmpByte[0] == (byte)0xA5) {
        String tagA5 = "A5";
        if (!TextUtils.isEmpty(dataTmp) && "A5".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tagA5Len = 1;
          tagA5Value = dataTmp.substring(2, 2 * (1 + tagA5Len));
          L.d("EMV_ENV", "tag_" + tagA5 + "_len " + tagA5Len);
          L.d("EMV_ENV", "tag_" + tagA5 + " " + tagA5Value);
        }
        i = i + tagA5Len + 1;
      } else if (dataTmpByte[0] == (byte)0xBF && dataTmpByte[1] == (byte)0x0C) {
        String tagBF0C = "BF0C";
        if (!TextUtils.isEmpty(dataTmp) && "BF0C".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tagBF0CLen = 1;
          // "BF0C1261..." gives tagBF0CValue "12", and i moves 3 onto the 61.
          tagBF0CValue = dataTmp.substring(4, 4 + 2 * tagBF0CLen);
          L.d("EMV_ENV", "tag_" + tagBF0C + "_len " + tagBF0CLen);
          L.d("EMV_ENV", "tag_" + tagBF0C + " " + tagBF0CValue);
        }
        i = i + tagBF0CLen + 2;
      } else if (dataTmpByte[0] == (byte)0x61) {
        String tag61 = "61";
        if (!TextUtils.isEmpty(dataTmp) && "61".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tag61Len = 1;
          // Like 6F and A5, only the length byte's hex is kept. "611A4F..." gives tag61Value "1A",
          // and i moves 2 onto the 4F inside.
          tag61Value = dataTmp.substring(2, 2 * (1 + tag61Len));
          L.d("EMV_ENV", "tag_" + tag61 + "_len " + tag61Len);
          L.d("EMV_ENV", "tag_" + tag61 + " " + tag61Value);
        }
        i = i + tag61Len + 1;
      } else if (dataTmpByte[0] == (byte)0x4F) {
        String tag4F = "4F";
        if (!TextUtils.isEmpty(dataTmp) && "4F".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          // "4F03AABBCC" gives tag4FLen 3 and tag4FValue "AABBCC", and moves i by 5. A second 4F
          // overwrites both.
          tag4FLen = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          tag4FValue = dataTmp.substring(4, 4 + 2 * tag4FLen);
          L.d("EMV_ENV", "tag_" + tag4F + "_len " + tag4FLen);
          L.d("EMV_ENV", "tag_" + tag4F + " " + tag4FValue);
        }
        i = i + tag4FLen + 2;
      } else if (dataTmpByte[0] == (byte)0x50) {
        String tag50 = "50";
        if (!TextUtils.isEmpty(dataTmp) && "50".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tag50Len = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          // The label stays hex, and it is not converted to text.
          tag50Value = dataTmp.substring(4, 4 + 2 * tag50Len);
          L.d("EMV_ENV", "tag_" + tag50 + "_len " + tag50Len);
          L.d("EMV_ENV", "tag_" + tag50 + " " + tag50Value);
        }
        i = i + tag50Len + 2;
      } else if (dataTmpByte[0] == (byte)0x87) {
        String tag87 = "87";
        if (!TextUtils.isEmpty(dataTmp) && "87".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tag87Len = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          tag87Value = dataTmp.substring(4, 4 + 2 * tag87Len);
          L.d("EMV_ENV", "tag_" + tag87 + "_len " + tag87Len);
          L.d("EMV_ENV", "tag_" + tag87 + " " + tag87Value);
        }
        i = i + tag87Len + 2;
      } else {
        // Unmatched elements resume at the index this returns. These include BF with a second byte
        // other than 0C.
        i = EMV_Utils.skipUnlistedElement(bytesData, i);
      }
    }
  }
  /**
   * Returns the AID hex from the last 4F met, or null.
   */
  public String getAIDVal() {
    return tag4FValue;
  }
}
