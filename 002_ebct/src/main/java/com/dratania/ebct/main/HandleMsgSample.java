/*
 * Reads a saved response file and runs HandleMsg with a certificate path set for verification. It
 * then prints the verification message and the decoded body.
 */
package com.dratania.ebct.main;

import com.dratania.ebct.bean.Message;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HandleMsgSample {
	
	private static Log logger = LogFactory.getLog(HandleMsgSample.class);
	
	public static void main(String[] args){
		String recvMsg = "";
		try{
			File file = new File("d:\\ebctmdemo\\BOC-MSG-RET.txt");
			Long fileLength = file.length();
			byte[] filecontent = new byte[fileLength.intValue()];
			FileInputStream instream = new FileInputStream(file);
			instream.read(filecontent); 
			instream.close();
			// Uses the platform default charset for the outer XML. HandleMsg still decodes the
			// Base64 body as UTF-8.
			recvMsg = new String(filecontent);
		}catch(Exception e){
			logger.error(e,e);
		}
		// If reading failed, recvMsg stays "", so handle returns the empty-message result.
		// getContent then falls back to reading the contentFilePath file.
		Message message = new Message();
		message.setMsg(recvMsg);
		message.setVerifyKeyStorePath("d:\\ebctmdemo\\boc-sub.cer");
		HandleMsg hm = new HandleMsg();
		message = hm.handle(message);
		System.out.println("签名验证结果："+message.getReturnMsg());
		System.out.println("业务报文内容："+message.getContent());
	}

}
