/*
 * Reads the card's processing response, either a 77 template or a bare element list, into public
 * value and length pairs for the listed tags. It also derives a card number from the tag 57 data.
 * Construction and setGpoData store the hex in gpoData and call parseTlv, which walks it once
 * through parseElements. A later parse overwrites only the tags it meets. getBankCardNo and
 * getTag57Val read tag57Value, so they return data only after a parse that contained 57.
 */
package com.galvefen.pboc;

import android.text.TextUtils;

import com.galvefen.util.CardReaderUtils;
import com.galvefen.util.L;

public class EMV_GPO {


	//应用交互特征
	public String tag82Value;
	public int tag82Len;
	//应用主账号序列号
	public String tag5F34Value;
	public int tag5F34Len;
	//应用交易计数器
	public String tag9F36Value;
	public int tag9F36Len;
	//第二磁道对应数据
	public String tag57Value;
	public int tag57Len;
	//发卡行应用数据
	public String tag9F10Value;
	public int tag9F10Len;
	//应用密文
	public String tag9F26Value;
	public int tag9F26Len;
	//卡片产品标识信息
	public String tag9F63Value;
	public int tag9F63Len;
	//卡片交易属性
	public String tag9F6CValue;
	public int tag9F6CLen;
	//可用脱机消费金额
	public String tag9F5DValue;
	public int tag9F5DLen;
	//响应报文模板格式2
	public String tag77Value;
	public int tag77Len;


  /**
   * Holds the hex text last given to the constructor or setGpoData.
   */
  public String gpoData;


	public EMV_GPO(String gpoData) {
    L.d("EMV_GPO", "data " + gpoData);
    this.gpoData = gpoData;
		parseTlv(gpoData);
	}

  /**
   * Returns the raw 57 hex, or null when no parse has seen 57. getBankCardNo returns "" in that
   * case.
   */
  public String getTag57Val() {
    return tag57Value;
  }

  public void setGpoData(String gpoData) {
    this.gpoData = gpoData;
    parseTlv(gpoData);
  }

  public String getGpoData() {
    return gpoData;
  }

  /**
   * The account digits end at the first 'D'. This letter matches because parseElements upper-cases
   * the hex. "1234567890D1234" gives "1234567890". With no 'D', or a 'D' at index 0, the first 16
   * characters are returned, or all of them if there are fewer. The result is "" when tag57Value
   * is null or empty.
   */
  public String getBankCardNo(){
    String cardNo = "";
    if (!TextUtils.isEmpty(tag57Value)) {
      int indexD = tag57Value.indexOf('D');
      if (indexD > 0) {
         cardNo = tag57Value.substring(0, indexD);
      } else {
        cardNo = tag57Value.substring(0, Math.min(16, tag57Value.length()));
      }
    }
    return cardNo;
  }

	/**
	 * Cut-off input makes parseElements throw an IndexOutOfBoundsException subclass from an array
	 * read or substring call. It is caught here, so the scan stops with the fields set so far
	 * kept.
	 */
	public final void parseTlv(String data) {
    byte[] bytesData = CardReaderUtils.hexToByteArr(data);
    try {
      parseElements(bytesData, data);
    } catch (IndexOutOfBoundsException e) {
      L.d("EMV_GPO", "truncated tlv data " + data);
    }
  }

  private void parseElements(byte[] bytesData, String data) {
    int bytesDataLen = bytesData.length;
    L.d("EMV_GPO", "bytesDataLen " + bytesDataLen + " data " + data);
    // Unlisted elements are stepped over by EMV_Utils.skipUnlistedElement. A lone last byte
    // matching the first byte of a two-byte tag throws when the second byte is read, which ends
    // the scan.
    for (int i = 0; i < bytesDataLen;) {
      // The rest of the input is copied and re-encoded as hex on every step, so dataTmp begins at
      // the current element and its character offsets are twice the byte offsets.
      byte[] dataTmpByte = new byte[bytesDataLen - i];
      System.arraycopy(bytesData, i, dataTmpByte, 0, dataTmpByte.length);
      String dataTmp = CardReaderUtils.byteArray2HexString(dataTmpByte).toUpperCase();
      L.d("EMV_GPO", "i = " + i + " dataTmp " + dataTmp);

      // The length field is one byte under 0x80, or 81 or 82 and the one or two bytes that follow.
      // The value holds its hex digits, and i steps over it into the nested elements. Example:
      // "7781A082..." gives tag77Value "81A0" and "771682..." gives "16".
      if (dataTmpByte[0] == (byte)0x77) {
        String tag77 = "77";
        if (!TextUtils.isEmpty(dataTmp) && "77".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          // tag77Len counts the length field, not the template size. A first length byte of 81
          // gives 2, 82 gives 3, and a short form such as 16 gives 1.
          tag77Len = (dataTmpByte[1] & 0x80) == 0 ? 1 : 1 + (dataTmpByte[1] & 0x7F);
          tag77Value = dataTmp.substring(2, 2 * (1 + tag77Len));
          L.d("EMV_GPO", "tag_" + tag77 + "_len " + tag77Len);
          L.d("EMV_GPO", "tag_" + tag77 + " " + tag77Value);
        }
        // Stepping past only the tag and the length field lands i on the first nested element. So
        // 82, 57 and the rest inside the template are read by later steps.
        i = i + tag77Len + 1;
      } else if (dataTmpByte[0] == (byte)0x82) {
        String tag82 = "82";
        if (!TextUtils.isEmpty(dataTmp) && "82".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          // "8202AABB" gives tag82Len 2 and tag82Value "AABB", and moves i by 4.
          tag82Len = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          tag82Value = dataTmp.substring(4, 4 + 2 * tag82Len);
          L.d("EMV_GPO", "tag_" + tag82 + "_len " + tag82Len);
          L.d("EMV_GPO", "tag_" + tag82 + " " + tag82Value);
        }
        i = i + tag82Len + 2;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x36) {
        String tag9F36 = "9F36";
        if (!TextUtils.isEmpty(dataTmp) && "9F36".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          // Two-byte tags use one short-form length byte. "9F3602AABB" gives tag9F36Len 2 and
          // value "AABB", and moves i by 5.
          tag9F36Len = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F36Value = dataTmp.substring(6, 6 + 2 * tag9F36Len);
          L.d("EMV_GPO", "tag_" + tag9F36 + "_len " + tag9F36Len);
          L.d("EMV_GPO", "tag_" + tag9F36 + " " + tag9F36Value);
        }
        i = i + tag9F36Len + 3;
      } else if (dataTmpByte[0] == (byte)0x57) {
        String tag57 = "57";
        if (!TextUtils.isEmpty(dataTmp) && "57".equalsIgnoreCase(dataTmp.substring(0, 2))) {
          tag57Len = CardReaderUtils.hexToInt(dataTmp.substring(2, 4));
          // The whole value is kept, separator included, and getBankCardNo trims it.
          tag57Value = dataTmp.substring(4, 4 + 2 * tag57Len);
          L.d("EMV_GPO", "tag_" + tag57 + "_len " + tag57Len);
          L.d("EMV_GPO", "tag_" + tag57 + " " + tag57Value);
        }
        i = i + tag57Len + 2;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x10) {
        String tag9F10 = "9F10";
        if (!TextUtils.isEmpty(dataTmp) && "9F10".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag9F10Len = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F10Value = dataTmp.substring(6, 6 + 2 * tag9F10Len);
          L.d("EMV_GPO", "tag_" + tag9F10 + "_len " + tag9F10Len);
          L.d("EMV_GPO", "tag_" + tag9F10 + " " + tag9F10Value);
        }
        i = i + tag9F10Len + 3;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x26) {
        String tag9F26 = "9F26";
        if (!TextUtils.isEmpty(dataTmp) && "9F26".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag9F26Len = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F26Value = dataTmp.substring(6, 6 + 2 * tag9F26Len);
          L.d("EMV_GPO", "tag_" + tag9F26 + "_len " + tag9F26Len);
          L.d("EMV_GPO", "tag_" + tag9F26 + " " + tag9F26Value);
        }
        i = i + tag9F26Len + 3;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x63) {
        String tag9F63 = "9F63";
        if (!TextUtils.isEmpty(dataTmp) && "9F63".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag9F63Len = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F63Value = dataTmp.substring(6, 6 + 2 * tag9F63Len);
          L.d("EMV_GPO", "tag_" + tag9F63 + "_len " + tag9F63Len);
          L.d("EMV_GPO", "tag_" + tag9F63 + " " + tag9F63Value);
        }
        i = i + tag9F63Len + 3;
      } else if (dataTmpByte[0] == (byte)0x5F && dataTmpByte[1] == (byte)0x34) {
        String tag5F34 = "5F34";
        if (!TextUtils.isEmpty(dataTmp) && "5F34".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag5F34Len = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag5F34Value = dataTmp.substring(6, 6 + 2 * tag5F34Len);
          L.d("EMV_GPO", "tag_" + tag5F34 + "_len " + tag5F34Len);
          L.d("EMV_GPO", "tag_" + tag5F34 + " " + tag5F34Value);
        }
        i = i + tag5F34Len + 3;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x6C) {
        String tag9F6C = "9F6C";
        if (!TextUtils.isEmpty(dataTmp) && "9F6C".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag9F6CLen = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F6CValue = dataTmp.substring(6, 6 + 2 * tag9F6CLen);
          L.d("EMV_GPO", "tag_" + tag9F6C + "_len " + tag9F6CLen);
          L.d("EMV_GPO", "tag_" + tag9F6C + " " + tag9F6CValue);
        }
        i = i + tag9F6CLen + 3;
      } else if (dataTmpByte[0] == (byte)0x9F && dataTmpByte[1] == (byte)0x5D) {
        String tag9F5D = "9F5D";
        if (!TextUtils.isEmpty(dataTmp) && "9F5D".equalsIgnoreCase(dataTmp.substring(0, 4))) {
          tag9F5DLen = CardReaderUtils.hexToInt(dataTmp.substring(4, 6));
          tag9F5DValue = dataTmp.substring(6, 6 + 2 * tag9F5DLen);
          L.d("EMV_GPO", "tag_" + tag9F5D + "_len " + tag9F5DLen);
          L.d("EMV_GPO", "tag_" + tag9F5D + " " + tag9F5DValue);
        }
        i = i + tag9F5DLen + 3;
      } else {
        // Any other element resumes at the index this returns. This includes 9F or 5F with an
        // unlisted second byte.
        i = EMV_Utils.skipUnlistedElement(bytesData, i);
      }
    }
	}


}
