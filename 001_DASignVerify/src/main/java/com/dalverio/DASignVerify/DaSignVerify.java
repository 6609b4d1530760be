/*
 * Signs and verifies data through DASocketService using 128-byte PKCS#1 blocks. DA_SignAll hashes
 * with SHA-1, wraps the hash in a DigestInfo and a type-1 padded block, frames it with DAPackage
 * for a key number, and Base64-encodes the 128-byte reply to 172 bytes. DA_VerifyAll pads the
 * plain data the same way, decodes the signature, and returns the result code from the reply.
 * DA_Sign and DA_Verify start from an already padded block or from a hash.
 */
package com.dalverio.DASignVerify;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class DaSignVerify {

	// DER prefix of a SHA-1 DigestInfo
	private static final byte[] SHA1_ASN_DATA =
		{0x30,0x21,0x30,0x09,0x06,0x05,0x2B,0x0E,0x03,0x02,0x1A,0x05,0x00,0x04,0x14};
	
	/**
	 * Rethrows any failure of DASocketService.DASS_Init as a GeneralException that keeps the
	 * original message.
	 */
	private static void daInit() throws Exception{

		try{
			DASocketService.DASS_Init();
		}
		catch(Exception e){
			throw 
            new GeneralException(e.getMessage()+" Init JMJ Error");
		}
	}
	
	public static int DaEnd(){

		DASocketService.DASS_End();
		return 0;

	}
	
	private static int Bytetoint(byte[] lenBytes){
		//高字节序
		int rv = 0;
		int i = 0;
		int len = lenBytes.length;
		for(i = 0; i < len ; i++){
			rv = rv*256 + (lenBytes[i]+256)%256;
		}
		return rv;
	}

	

	/**
	 * Rejects null input and wraps a failed SHA-1 lookup in a GeneralException. SHA-1 digests are
	 * always 20 bytes, which is the length DA_PKCS1Pad requires.
	 */
	public byte[] DA_Sha1(byte[] inputData)  throws Exception
	{
		MessageDigest md = null;
		byte[] hashData = null;
		if(inputData == null)
			throw  new GeneralException("DA_Sha1 Input Data Is null");
		
		try{
			md =  MessageDigest.getInstance("SHA-1");
		}
		catch(Exception e){
			throw 
            new GeneralException(e.getMessage()+" Set Alg Error");
		}	
		md.reset();
		md.update(inputData);
		hashData= md.digest();
		if(hashData.length!=20){
			throw 
			new GeneralException("Sha1 Data Length Error not 20 is:"+hashData.length);
		}
		
		return hashData;
	}

	/**
	 * The 15-byte header plus the 20-byte hash make 35 bytes. Padding to 128 gives 00 01, then
	 * padLen = 128 - 3 - 35 = 90 bytes of FF, then 00, then the 35 bytes.
	 */
	public byte[]  DA_PKCS1Pad(byte [] inputData)  throws Exception
	{
		if(inputData == null)
			throw  new GeneralException("DA_PKCS1Pad Input Data Is null");
		if(inputData.length != 20)
			throw new GeneralException("DA_PKCS1Pad Input Data Length Error not 20 is :"+inputData.length);
		
		byte[] sha1HashData = new byte[35];
		System.arraycopy(SHA1_ASN_DATA,0,sha1HashData,0,15);
		System.arraycopy(inputData,0,sha1HashData,15,inputData.length);
		byte[] getData= pad(sha1HashData,sha1HashData.length,0,1,1,DAJCE.RSA_PKCS1_PADDING,128);
		if(getData.length!=128){
			throw 
			new GeneralException("DA_PKCS1Pad  Error length is:"+getData.length);
		}
		
		return getData;
	}

	/**
	 * The block must be 128 bytes long and must unpad to exactly 35 bytes, of which bytes 15..35
	 * are returned. In unpad, type 0 accepts a second byte of 0 or 1.
	 */
	public byte[] DA_PKCS1UnPad(byte[] inputData)  throws Exception
	{
		if(inputData == null)
			throw  new GeneralException("DA_PKCS1UnPad Input Data Is null");
		if(inputData.length != 128)
			throw new GeneralException("DA_PKCS1UnPad Input Data Length Error length is:"+inputData.length);
		
		byte[] getData = unpad(inputData,inputData.length,0,0,DAJCE.RSA_PKCS1_PADDING,128);
		if(getData.length!=35)
			throw 
			new GeneralException("DA_PKCS1UnPad unPadding unpad length Error is:"+getData.length);
		byte[] hashData = new byte[20];
		System.arraycopy(getData, 15, hashData, 0, 20);
		
		return hashData;
	}
	
	
	/**
	 * keyNum must lie in 1..99. The reply must unwrap to 128 bytes, and 128 bytes Base64-encode to
	 * 43 four-character groups, so the only value returned is 172 bytes long.
	 */
	public byte[] DA_SignAll(int keyNum, byte[] plainData)  throws Exception
	{
		if(plainData == null)
			throw  new GeneralException("DA_SignAll Input Data Is null");
		if((1>keyNum)||(99<keyNum))
			throw new GeneralException("DA_SignAll Input keyNum Error Is :"+keyNum);
		
		byte[] hashData = DA_Sha1(plainData);
		byte[] padHashData = DA_PKCS1Pad(hashData);
		byte [] padData = DAPackage.Pkg_Data_SignPakage(keyNum,padHashData);
		byte[] getSignData = DASocketService.DASS_Transport(padData);
		byte[] signData = DAPackage.UnPkg_Data_SignPakage(getSignData);
		if(signData.length != 128){
			throw 
			new GeneralException("Sign Data Error signData.length is:"+signData.length);
		}
		byte[] base64Data = Base64.encode(signData);
		
		if(base64Data.length != 172){
			throw 
			new GeneralException("Sign Data Base64 Encode Error base64Data.length is:"+base64Data.length);
		}
		
		return base64Data;
	}

	/**
	 * Same as DA_SignAll, except the caller supplies the 128-byte block already formatted, so no
	 * hashing or padding happens here.
	 */
	public byte[] DA_Sign(int keyNum, byte[] plainData)  throws Exception
	{
		if(plainData == null)
			throw  new GeneralException("DA_SignAll Input Data Is null");
		if((1>keyNum)||(99<keyNum))
			throw new GeneralException("DA_SignAll Input keyNum Error Is :"+keyNum);
		if(plainData.length!= 128)
			throw new GeneralException("DA_Sign Input Data Length Error not 128 is :"+plainData.length);
	
			
		byte [] padData = DAPackage.Pkg_Data_SignPakage(keyNum,plainData);
		byte[] getSignData = DASocketService.DASS_Transport(padData);
		byte[] signData = DAPackage.UnPkg_Data_SignPakage(getSignData);
		if(signData.length != 128){
			throw 
			new GeneralException("Sign Data Error signData.length is:"+signData.length);
		}
		byte[] base64Data = Base64.encode(signData);
		
		if(base64Data.length != 172){
			throw 
			new GeneralException("Sign Data Base64 Encode Error base64Data.length is:"+base64Data.length);
		}
		
		return base64Data;
	}
	
	
	/**
	 * Null inputs throw before anything is sent. The returned int is read from bytes 4..8 of the
	 * reply and is not interpreted here.
	 */
	public int  DA_VerifyAll(byte[]  plainData, byte[] signData, byte[] certLable) throws Exception{
		Util.Debug_Message("DA_VerifyAll Cert SN:"+(certLable == null ? null : new String(certLable))+"\r\n");
		
		if(plainData == null)
			throw  new GeneralException("DA_VerifyAll Input plainData Is null");
		if(signData == null)
			throw  new GeneralException("DA_VerifyAll Input signData Is null");
		if(certLable == null)
			throw  new GeneralException("DA_VerifyAll Input certLable Is null");
		if(signData.length!=172)
			throw new GeneralException("DA_VerifyAll Input signData Length Error Is:"+signData.length);
		
		
		byte[] hashData = DA_Sha1(plainData);
		byte[] padHashData = DA_PKCS1Pad(hashData);
		byte[] getDecodeSignData = Base64.decode(signData);
		byte[] padData = DAPackage.Pkg_Data_VerifyPakage(padHashData,getDecodeSignData,certLable);
		byte[] getSignData = DASocketService.DASS_Transport(padData);
		int signResult = DAPackage.UnPkg_Data_VerifyPakage(getSignData);
		Util.Debug_Message("DA_VerifyAll Verify Result Is："+signResult+"\r\n");
		
		return signResult;
		
		
	}
	
	
/**
 * Like DA_VerifyAll, but plainData must already be the 20-byte SHA-1 digest, which is padded
 * without rehashing.
 */
public int  DA_Verify(byte[]  plainData, byte[] signData, byte[] certLable) throws Exception{
	Util.Debug_Message("DA_Verify Cert SN:"+(certLable == null ? null : new String(certLable))+"\r\n");
		if(plainData == null)
			throw  new GeneralException("DA_VerifyAll Input plainData Is null");
		if(signData == null)
			throw  new GeneralException("DA_VerifyAll Input signData Is null");
		if(certLable == null)
			throw  new GeneralException("DA_VerifyAll Input certLable Is null");
		if(signData.length!=172)
			throw new GeneralException("DA_VerifyAll Input signData Length Error Is:"+signData.length);
		if(plainData.length!=20)
			throw new GeneralException("DA_VerifyAll Input plainData Length Error Is:"+plainData.length);
		
		byte[] getDecodeSignData = Base64.decode(signData);
		byte[] padHashData = DA_PKCS1Pad(plainData);
		byte[] padData = DAPackage.Pkg_Data_VerifyPakage(padHashData,getDecodeSignData,certLable);
		byte[] getSignData = DASocketService.DASS_Transport(padData);
		int signResult = DAPackage.UnPkg_Data_VerifyPakage(getSignData);
		Util.Debug_Message("DA_Verify Verify Result Is："+signResult+"\r\n");
		
		return signResult;
	
}
	
	/**
	 * In PKCS#1 mode the type and bt pair is checked first (type 0 needs bt 2, type 1 needs bt 0
	 * or 1), and control then falls through into the shared case. Mode codes without a case,
	 * including RSA_RAW, return null. The errors thrown are javax.crypto.BadPaddingException, not
	 * this package's class of the same name.
	 */
	private static byte[] pad(byte[] input, int inputLen, int offset, int type,
            int bt, int paddingMode, int modulusLen) throws javax.crypto.BadPaddingException{

    	byte[] ed;
    	int k;

    	switch (paddingMode){
    	case DAJCE.RSA_PKCS1_PADDING:		// check the block type, then fall through
    		switch(type) {
    		case 0:
    			if(bt!=2) {
    				throw new javax.crypto.BadPaddingException("padding 0 type Error!");
    			}
    			break;
    		case 1:
    			if((bt != 0) && (bt != 1)){
    				throw new javax.crypto.BadPaddingException("padding 1 type Error!");
    			}    
    			break;
    		default:
    			throw new javax.crypto.BadPaddingException("padding  type Error!");
    		}

    	case DAJCE.RSA_NO_PADDING:
    		// For a non-negative modulusLen this equals modulusLen, so k is the block size in
    		// bytes: 128 for the callers here.
    		k = (modulusLen * 8 + 7) / 8;

    		ed = new byte[k];
    		int i, padLen;
    		if (paddingMode == DAJCE.RSA_NO_PADDING){
    			System.arraycopy(input, offset, ed, k - inputLen, inputLen);
    		}
    		else if (paddingMode == DAJCE.RSA_PKCS1_PADDING){
    			// PKCS#1 needs 11 bytes of overhead (00, bt, at least 8 padding bytes, 00), so a
    			// 128-byte block holds at most 117 data bytes.
    			if (inputLen > k - 11){
    				throw new javax.crypto.BadPaddingException("Data too long for this modulus!");
    			}
    			padLen = k - 3 - inputLen;		// padding len, incluse "\x00"
    			ed[2 + padLen] = 0;
    			ed[0] = 0;
    			switch (bt){
    			case 0:		// length byte followed by 0x00 padding
    				ed[1] = 0;
    				// The length byte stored here is read back by unpad as its loop bound.
    				ed[2] = (byte) (padLen - 1);
    				for (i = 3; i < padLen + 2; i++){
    					ed[i] = 0;
    				}
    				break;
    			case 1:		// sign with fixed padding 0xff
    				ed[1] = 1;
    				for (i = 2; i < padLen + 2; i++){
    					ed[i] = (byte) 0xff;
    				}
    				break;
    			case 2:		// random non-zero padding
    				{
    					ed[1] = 2;
    					byte [] b = new byte[1];
    					SecureRandom sr = new SecureRandom();
    					for (i = 2; i < padLen + 2; i++)	{
    						b[0] = 0x00;
    						while (b[0] == 0x00){
    							sr.nextBytes(b);
    						}
    						ed[i] = b[0];
    					}
    				}
    				break;
    			default:
    				throw new javax.crypto.BadPaddingException("Wrong block type when padding!");
    			}
    			System.arraycopy(input, offset, ed, padLen + 3, inputLen);
    		}
    		break;
    	default: 
    		ed = null;
    		break;

    	}
    	
    	return ed;
 
	}
	
	private static byte[] unpad(byte[] input, int inputLen, int inOffset,
            int type, int paddingMode, int modulusLen) throws Exception {
		byte[] output;
		int outOffset = 0;
		int len;
		// The block type is read before any mode check, so input must hold at least inOffset + 2
		// bytes.
		int bt = input[inOffset+1];
		
		int padLen;
		
		// Type 0 accepts a second byte of 0 or 1 and type 1 requires 2, which is the reverse of
		// pad's numbering.
		switch (paddingMode){
		case DAJCE.RSA_PKCS1_PADDING:		// check the block type, then fall through
			switch(type){
			case 0:
				if(!((input[1]==0)||(input[1]==1))) {
					throw new javax.crypto.BadPaddingException("Wrong block type 0 when unpadding!");
				}
				break;
	    	case 1:
	    		if(input[1]!=2){
	    			throw new javax.crypto.BadPaddingException("Wrong block type 1 when unpadding!");
	    		}
	    		break;
	    	default:
				throw new javax.crypto.BadPaddingException("Wrong block type when unpadding!");
			}
		case DAJCE.RSA_NO_PADDING:
			padLen = 1;
			output = null;

			if (paddingMode == DAJCE.RSA_NO_PADDING){
				// After the loop, padLen - 1 counts the leading zeros: 00 00 AB CD leaves padLen
				// at 3 and returns AB CD.
				while (input[inOffset + padLen - 1] == 0) {
					padLen ++;
				};
				len = inputLen - inOffset - padLen +1;
				output = new byte[len];
				System.arraycopy(input, inOffset + padLen - 1, output, outOffset, len);
			}
			else if(paddingMode == DAJCE.RSA_PKCS1_PADDING){
				padLen ++;
				switch (bt){
				case 0:
					// Checks that indices 3 through input[2] + 3 are zero, and leaves padLen on
					// the separator of a block that pad built with bt 0.
					for (; padLen < (input[2] + 3); padLen ++) {
						if (input[inOffset + padLen+1] != 0) {
							throw new javax.crypto.BadPaddingException("Wrong block type 0 when unpadding!");
						};				
					}
					break;
				case 1:		// fixed 0xff padding
					// For DA_PKCS1Pad's block, padLen stops at 92, the separator, which gives 128
					// - 93 = 35 output bytes.
					while ((padLen < (modulusLen - 1)) && (input[inOffset + padLen] == (byte) 0xff)) {
						padLen ++;
					};
					
					if (input[inOffset + padLen] != 0)
					{
						throw new javax.crypto.BadPaddingException("Wrong block type 1 when unpadding!");
					} else if ((modulusLen - padLen + 10) > modulusLen) {
						throw new javax.crypto.BadPaddingException("Data too long 1 for this modulus!");
					}
					break;
				case 2:		// random non-zero padding
					while ((padLen < (modulusLen - 1)) && (input[inOffset + padLen] != 0)) {
						padLen ++;               		
					};
						
					if (input[inOffset + padLen] != (byte) 0x00) {
						throw new javax.crypto.BadPaddingException("Wrong block type 2 when unpadding!");
					} else if ((modulusLen - padLen + 10) > modulusLen) {
						throw new javax.crypto.BadPaddingException("Data too long 2 for this modulus!");
					}
					break;
					default:
					throw new javax.crypto.BadPaddingException("Wrong block type when unpadding!");
				}
				padLen ++;
				len = inputLen - inOffset-padLen;
			
				output = new byte[len];
				System.arraycopy(input, inOffset + padLen, output, outOffset, len);
			}
			break;
		case DAJCE.RSA_RAW:
			// Raw mode returns the same array, not a copy.
			output = input;
			break;
		default:
			throw new javax.crypto.BadPaddingException("Wrong padding mode!");
		}



		return(output);
	}

}
