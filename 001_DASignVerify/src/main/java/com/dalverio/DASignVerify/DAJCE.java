/*
 * Holds process-wide static settings: a table of sockets and their streams indexed by device and
 * socket number, a debug switch, and the padding-mode codes that the pad and unpad methods in
 * DaSignVerify switch on.
 */
package com.dalverio.DASignVerify;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/*
 * 本类描述DAJCE全局常量
 * 
 */

public class DAJCE {

	public static int SOCKETNUM = 300;
	public static int DEVICENUM = 10;
	/**
	 * The three tables are sized from DEVICENUM and SOCKETNUM only once, when the class loads, so
	 * changing those fields later does not resize them.
	 */
	public static Socket [][] DAJCE_Socket = new Socket[DEVICENUM][SOCKETNUM] ;
	public static  InputStream[][] DAJCE_InputStreams = new  InputStream[DEVICENUM][SOCKETNUM];
	public static  OutputStream[][] DAJCE_OutputStreams = new  OutputStream[DEVICENUM][SOCKETNUM];
	
	public static int DAJCE_DEBUG_VERSION = 1;
	public static String DAJCE_DEBUG_FILE_NAME = "dajce";
	
	//DAJCE Constants Used in Pkg_Data
     public static final int	RSA_RAW				=	2;	
     public static final int	RSA_NO_PADDING		=	1;
     public static final int	RSA_PKCS1_PADDING	=	0;
     
     public static String AllmodeName;
     public static String SYM_ALG;
 	public static boolean GEN_REAL_KEYPAIR;
    
     public static void DAJCE_End()
     {
    	 DASocketService.DASS_End();
     }
     /**
      * Debug is on exactly when DAJCE_DEBUG_VERSION equals 1, and DAJCE_SetDebug writes only 1 or
      * 0.
      */
     public static boolean DAJCE_GetDebug(){
    	 if (1 == DAJCE_DEBUG_VERSION)
    		 return true;
    	 else
    		 return false;
     }
     
     public static void DAJCE_SetDebug(boolean flag){
    	 if (flag == true)
    		 DAJCE_DEBUG_VERSION = 1;
    	 else
    		 DAJCE_DEBUG_VERSION = 0;
     }
}
