/*
 * Static helpers that convert between byte arrays, hex text and ints for card I/O, plus a
 * ByteBuffer drain and an XOR check byte. Hex output is upper case throughout, and hex input pairs
 * are parsed with Integer.parseInt and cast to byte. getHex and getPower raise checked exceptions
 * through sneakyThrow, and hexToInt catches them digit by digit.
 */
package com.galvefen.util;

import java.nio.ByteBuffer;

public class CardReaderUtils {

	/**
	 * Pads to at least two digits; larger values widen, e.g. 300 gives 12C.
	 */
	public static String int2HexString(int intV)

	{

	    return String.format("%02x", intV).toUpperCase();

	}
	
	/**
	 * Formatter treats a negative Byte as unsigned, so (byte) 0x9F gives 9F rather than a
	 * sign-extended value.
	 */
	public static String byte2HexString(Byte b) {
		return String.format("%02x", b).toUpperCase();
	}
	
	/**
	 * length is the exclusive end index, not a count: the loop runs from start to length - 1.
	 */
	public static String byteArray2HexString(byte[] bytes, int start, int length) {
		StringBuilder buffer = new StringBuilder();
		for (int i = start; i < length; i++) {
		    buffer.append(CardReaderUtils.byte2HexString(bytes[i]));
		}
		
		return buffer.toString();
	}

	public static String byteArray2HexString(byte[] bytes) {
		return CardReaderUtils.byteArray2HexString(bytes,0,bytes.length);
	}

	public static String byteArray2HexString(byte[] bytes, int length) {
		return CardReaderUtils.byteArray2HexString(bytes,0,length);
	}
	
    /**
     * An odd-length string gets a leading 0, so ABC becomes bytes 0A BC; a non-hex pair throws
     * NumberFormatException. hexToByteArray follows the same steps.
     */
    public static byte[] hexToByteArr(String strHex){
        int iStrLen = strHex.length();
        int iByte;
        byte[] bArr = null;
        if((iStrLen & 0x01) == 1){
            bArr = new byte[(iStrLen+1)/2];
            strHex = "0" + strHex;
            iByte = iStrLen+1;
        }else{
            bArr = new byte[iStrLen/2];
            iByte = iStrLen;
        }
        int i = 0;
        for (int j = 0; j < iByte; j += 2){
            bArr[i] = CardReaderUtils.hexToByte(strHex.substring(j, j + 2));				
            i++;
        }			
		
        return bArr;
    }	
    
	public static byte[] hexToByteArray(String strHex){
        int iStrLen = strHex.length();
        int iByteLen;
        byte[] bArr = null;
        if((iStrLen%2)==1){
            bArr = new byte[(iStrLen+1)/2];
            strHex = "0" + strHex;
            iByteLen = iStrLen+1;
        }else{
            bArr = new byte[iStrLen/2];
            iByteLen = iStrLen;
        }
        int i = 0;
        for (int j = 0; j < iByteLen; j += 2){
            bArr[i] = CardReaderUtils.hexToByte(strHex.substring(j, j + 2));				
            i++;
        }			
		
	    return bArr;
	 }	
    
	/**
	 * forDigit yields lower-case digits, so the result is upper-cased at the end; iEnd is
	 * exclusive.
	 */
	public static String bytesToHex(byte[] bArr, int iStart, int iEnd) {
		StringBuilder sb = new StringBuilder((iEnd-iStart) * 2);
		for(int i=iStart; i<iEnd; i++)
		{
		            sb.append(Character.forDigit((bArr[i] & 0xf0) >> 4, 16));
		            sb.append(Character.forDigit(bArr[i] & 0x0f, 16));
		}
	        return sb.toString().toUpperCase();
    }	

    /**
     * parseInt gives 0 to 255 for two digits and the cast keeps the low eight bits, so 9F becomes
     * -97.
     */
    public static byte hexToByte(String strHex){
        return (byte) Integer.parseInt(strHex,16);
    }
    
    /**
     * Returns 0 for text isHex rejects; otherwise adds each digit times a power of 16, counting
     * from the right, so 1A gives 10 + 16 = 26. More than eight digits wrap around int.
     */
    public static int hexToInt(String strHex){
        int iResult = 0;

        if (!CardReaderUtils.isHex(strHex))
            return iResult;

        strHex = strHex.toUpperCase();
        if ((strHex.length() > 2) && (strHex.charAt(0) == '0') &&
            (strHex.charAt(1) == 'X'))
            strHex = strHex.substring(2);

        int strLen = strHex.length();
        for (int i = 0; i < strLen; i++)
        {
            char cTmp = strHex.charAt(strLen - i - 1);
            try
            {
                iResult += getHex(cTmp) * getPower(16, i);			
            }
            catch (java.lang.Exception e)
            {
                e.printStackTrace();
            }
        }
        return iResult;
    }

    public static int getHex(char c) {
        if ((c >= '0') && (c <= '9'))
            return c - '0';
        if ((c >= 'a') && (c <= 'f'))
            return c - 'a' + 10;
        if ((c >= 'A') && (c <= 'F')) {
            return c - 'A' + 10;
        }
        // The checked Exception escapes without being declared; hexToInt's catch handles it.
        throw CardReaderUtils.<RuntimeException>sneakyThrow(new Exception("error param"));
    }

    /**
     * Repeated multiplication; a negative exponent throws, and zero gives 1.
     */
    public static int getPower(int base, int exponent) {
        if (exponent < 0)
            throw CardReaderUtils.<RuntimeException>sneakyThrow(new Exception("nCount can't small than 1!"));
        if (exponent == 0)
            return 1;
        int iResult = 1;
        for (int i = 0; i < exponent; i++)
        {
            iResult *= base;
        }
        return iResult;
    }
    
    /**
     * Skips a 0x or 0X prefix only when more characters follow it; an empty string counts as hex.
     */
    public static boolean isHex(String strHex){
            int i = 0;
            if ((strHex.length() > 2) && (strHex.charAt(0) == '0') &&
                ((strHex.charAt(1) == 'X') || (strHex.charAt(1) == 'x')))
                i = 2;
            for (int j = i; j < strHex.length(); j++)
            {
                char c1 = strHex.charAt(j);
                if (((c1 < '0') || (c1 > '9')) && ((c1 < 'A') || (c1 > 'F')) && 
                        ((c1 < 'a') || (c1 > 'f')))
                        return false;
            }
            return true;
    }
    
    /**
     * Copies every byte between position and limit and leaves position at limit.
     */
    public static byte[] decodeValue(ByteBuffer bf) {
		int remaining = bf.limit() - bf.position();
		byte b[] = new byte[remaining];
		bf.get(b);
		return b;
	}

    /**
     * XOR of all bytes; {01, 03} gives 02, and an empty array gives 00.
     */
    public static byte getBBC(byte[] data) {
        byte A = 0x00;
        for(int i=0; i < data.length; i++){
        	A ^= data[i];
        }
        return A;
    }

    // Throws a checked exception without declaring it in the method signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T is unchecked, so the original exception propagates unchanged;
        // the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
