/*
 * Builds and parses the binary frames exchanged through DASocketService. The sign, verify and
 * login frames begin with a 4-byte big-endian command, then a 4-byte length that counts the bytes
 * after those eight, then length-prefixed fields. DaSignVerify builds a sign or verify frame here,
 * sends it, and passes the reply to the matching UnPkg method. Each UnPkg method reads bytes 4..8
 * of the reply as a status or result code.
 */
package com.dalverio.DASignVerify;

public class DAPackage {
	public static int	PKGDATA_LOGIN	= 17;


		/**
		 * Only TypeFlag 17 builds a frame, and it uses only Password. Every other argument is
		 * ignored, and any other flag returns null.
		 */
		public static byte[] Pkg_Data( int				TypeFlag,	// 功能类型
                               int 				nRandomDataLen,	// 随机数长度
                               byte[] 			pKey33,			// 随机数
                               int 				nKeyLen,
                               byte[] 			pInData,
                               int 				nInDataLen,
                               int 				nKeyNumber,
                               int 				nModulus,
                               byte[] 			pPublicKey,
                               byte[] 			pPrivateKey,
                               String 			Password,
                               byte[] 			pKey,
                               int 				nIVLen,
                               byte[] 			IV)
	{
		byte[]		Data1;

	switch ( TypeFlag ) {
			case 17:	Data1 = Pkg_Data_Login( Password );	break;	// PKGDATA_LOGIN
			default:	Data1 = null;	break;
		}
        return Data1;
    }
	
	/**
	 * Lays out n input bytes as: command 37136 (00 00 91 10), length, keyNum, key length 1412, a
	 * 1412-byte key field left all zero, n, then the input. For n = 128 the frame is 20 + 1412 +
	 * 128 = 1560 bytes, and the length field holds 1552.
	 */
	static byte[]	Pkg_Data_SignPakage(	int				keyNum,
							byte[] 			inputData)
	{
		
		int		nPackageLen, nDataLen;
    		    
        byte[] pPrivateKey = new byte[1412];
		byte[] pOutData1 = new byte[20+inputData.length+pPrivateKey.length];
		nPackageLen = inputData.length + pPrivateKey.length;
		
		int sign_data = 37136;
		byte[] command = inttoByteArray(sign_data);
		nDataLen = 4 + 8 + nPackageLen;
		byte[] datalen= inttoByteArray(nDataLen);
		byte[] KeyNumber = inttoByteArray(keyNum);
		byte[] pPrivateKeylength = inttoByteArray(pPrivateKey.length);

		byte[] InDataLen = inttoByteArray(inputData.length);

		// Each 4-byte value is right-aligned in its slot by subtracting its length; since
		// inttoByteArray returns 4 bytes, the offsets are 0, 4, 8 and 12.
		System.arraycopy(command,0,pOutData1,4-command.length,command.length);
		System.arraycopy(datalen,0,pOutData1,8-datalen.length,datalen.length);
		System.arraycopy(KeyNumber,0,pOutData1,12-KeyNumber.length,KeyNumber.length);
		System.arraycopy(pPrivateKeylength,0,pOutData1,16-pPrivateKeylength.length,pPrivateKeylength.length);
	    System.arraycopy(pPrivateKey,0,pOutData1,16,pPrivateKey.length);
	    System.arraycopy(InDataLen,0,pOutData1,20+pPrivateKey.length-InDataLen.length,InDataLen.length);
	    System.arraycopy(inputData,0,pOutData1,20+pPrivateKey.length,inputData.length);
	    
	    return pOutData1;

	}
	
	/**
	 * A reply longer than 12 bytes loses its 12-byte header, so a 140-byte reply yields the 128
	 * bytes that callers expect. A shorter reply carries an error code in bytes 4..8 and becomes a
	 * GeneralException, as does a null reply.
	 */
	static byte[]  UnPkg_Data_SignPakage(byte[]  InPutData)throws Exception
	{
		byte[]  RSAPrKOpData = null;
	    try{
		if(InPutData.length >12)
		{
			RSAPrKOpData = new byte[InPutData.length-12];
			for(int i=12; i<InPutData.length; i++)
			{
				RSAPrKOpData[i-12] = InPutData[i];
			}
			return RSAPrKOpData;
		}
		else
		{
			RSAPrKOpData = new byte[4];
			for(int i=4; i<8; i++)
			{
				RSAPrKOpData[i-4] = InPutData[i];
			}
			int getResult = Bytetoint(RSAPrKOpData);
			System.err.println("Sign Data Error Code Is:"+getResult);			
			throw 
	        new GeneralException("Sign Data Error Code Is:"+getResult);
		}
	    }
	    catch(NullPointerException npe)
	    {
	    	throw new GeneralException(npe.getMessage());
	    }
		
	}
	
	/**
	 * Command 37264 (00 00 91 90), then the length, a zero flag word, and the label, signature and
	 * plain data, each preceded by its 4-byte length. With 128, 128 and 8 bytes the frame is 288
	 * bytes long and the length field holds 280.
	 */
	static byte[] Pkg_Data_VerifyPakage(	byte[] 			plainData,
			byte[] 			signData,
			byte[] 			certLable) {
		int		nPackageLen, nDataLen;

		byte[] pOutData1 = new byte[plainData.length +24+ signData.length+certLable.length];

		nPackageLen = plainData.length + signData.length+certLable.length;
		

		int verify_data = 37264;
		byte[] command = inttoByteArray(verify_data);
		
		nDataLen = 8 + 8 + nPackageLen;
		byte[] datalen= inttoByteArray(nDataLen);
		byte[] bKeyChangeFlag = inttoByteArray(0);
		byte[] plainDataLen = inttoByteArray(plainData.length);
		byte[] SignDataLen = inttoByteArray(signData.length);
		byte[] certLableLen = inttoByteArray(certLable.length);

		System.arraycopy(command,0,pOutData1,4-command.length,command.length);
		System.arraycopy(datalen,0,pOutData1,8-datalen.length,datalen.length);
		System.arraycopy(bKeyChangeFlag,0,pOutData1,12-bKeyChangeFlag.length,bKeyChangeFlag.length);
		System.arraycopy(certLableLen,0,pOutData1,16-certLableLen.length,certLableLen.length);
	    System.arraycopy(certLable,0,pOutData1,16,certLable.length);
	    System.arraycopy(SignDataLen,0,pOutData1,20+certLable.length-SignDataLen.length,SignDataLen.length);
	    System.arraycopy(signData,0,pOutData1,20+certLable.length,signData.length);
	    System.arraycopy(plainDataLen,0,pOutData1,24+certLable.length+signData.length-plainDataLen.length,plainDataLen.length);
	    System.arraycopy(plainData,0,pOutData1,24+certLable.length+signData.length,plainData.length);
	    
		return pOutData1;
	}
	
	/**
	 * Returns bytes 4..8 as a big-endian int without checking anything else, so the reply must be
	 * at least 8 bytes long.
	 */
	static int UnPkg_Data_VerifyPakage(byte[]  inputData){
		byte[] resultCode = new byte[4];
		for(int i=4; i<8; i++)
		{
			resultCode[i-4] = inputData[i];
		}
		int getResult = Bytetoint(resultCode);
		return getResult;
	}

	/**
	 * A fixed 53-byte frame: header 00 01 00 00, length 45, the 13-byte greeting at 8..21, and the
	 * password right-aligned to end at byte 53. A password longer than 32 bytes overwrites the
	 * greeting, and one longer than 53 bytes makes arraycopy throw.
	 */
	static byte[] Pkg_Data_Login(String password)
	{

		int  nDataLen;
		byte[] pOutData1 = new byte[53];
		byte[] loginHeader = new byte[4];
		loginHeader[1] = 0x01;
		// fixed body length of the 53-byte login package
		nDataLen = 45;		
		byte[] datalen= inttoByteArray(nDataLen);
		byte[] hello = ("Hello,server!").getBytes();
		byte[] password1 = password.getBytes();
		System.arraycopy(loginHeader,0,pOutData1,4-loginHeader.length,loginHeader.length);
		System.arraycopy(datalen,0,pOutData1,8-datalen.length,datalen.length);
	    System.arraycopy(hello,0,pOutData1,21-hello.length,13);
	    System.arraycopy(password1,0,pOutData1,53-password1.length,password1.length);
	    
	    return pOutData1;
	}

	/**
	 * Returns everything after the first 4 bytes. An input of 4 bytes or fewer, or a null input,
	 * returns null.
	 */
	static byte[]  UnPkg_Data_Login(byte[]  InPutData)
	{
		byte[]  password = null;
	    try{
		if(InPutData.length >4)
		{
			password = new byte[InPutData.length-4];
		}
		for(int i=4; i<InPutData.length; i++)
		{
			password[i-4] = InPutData[i];
		}
		return password;
	    }
	    catch(NullPointerException e)
		{
		  	System.err.println(e);
		}
		return password;
	     
	}
	
	/**
	 * A logout frame is just the 4-byte header 00 00 30 01, with no length field.
	 */
	static byte[] Pkg_Data_Logout()
	{
		byte[] logoutHeader = new byte[4];
		logoutHeader[2] = 0x30;
		logoutHeader[3] = 0x01;
	    return logoutHeader;	    
	}

	private static byte[] conBytes(byte[] byteArr1, byte[] byteArr2){
		byte[] byteArray = new byte[byteArr1.length + byteArr2.length];
		int i;
		for(i = 0; i < byteArr1.length; i++){
			byteArray[i] = byteArr1[i];
		}
		for(i = 0; i < byteArr2.length; i++){
			byteArray[i + byteArr1.length] = byteArr2[i];
		}
	    return byteArray;
	}
	
	/**
	 * Builds 4 big-endian bytes by repeated division by 256, and byteValue keeps the low 8 bits of
	 * each quotient: 37136 gives 00 00 91 10.
	 */
	private static byte[] inttoByteArray(int x){
		//java 默认是大端
		byte[] rv;
		if(x <= Integer.MAX_VALUE)
		{
			Integer lowest = new Integer(x);
			Integer second = new Integer((x/256));
			Integer third = new Integer((x/256)/256);
			Integer highest = new Integer(((x/256)/256)/256);
		
			rv = new byte[4];
			rv[0] =  highest.byteValue();
			rv[1] =  third.byteValue();
			rv[2] =  second.byteValue();
			rv[3] =  lowest.byteValue();
			
		}
		else{
			rv =  null;			
		}
		
		return rv;
		
	}
	
	/**
	 * Reads the bytes as unsigned, most significant first, where (b+256)%256 maps -1 to 255. For
	 * example, 00 00 91 10 gives 37136.
	 */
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
	
	
	private static void printstring(byte[]  data)
	{
		
		String s = new String(data);
		System.out.println(s);
	}
	
	private static void printbyte(byte[]  data)
	{
		for(int i=0; i<data.length; i++)
		System.out.println(data[i]);
	}

}
