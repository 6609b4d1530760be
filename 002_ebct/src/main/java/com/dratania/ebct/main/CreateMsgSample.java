/*
 * Builds one signed message from a fixed sample body with CreateMsg and prints it. It then posts
 * the message with HttpSender to the URL in the ebct.sendUrl system property, or to a built-in
 * default, passing 10000 for both timeout arguments.
 */
package com.dratania.ebct.main;

import com.dratania.ebct.bean.Message;
import com.dratania.ebct.util.Constant;
import com.dratania.ebct.util.HttpSender;

public class CreateMsgSample {
	

	public static void main(String[] args) throws Exception{
		Message message = new Message();
		// msgId decides the body coding in CreateMsg. The envelope fields and encoding that are
		// not set here come from properties through the fallbacks in Message.
		message.setMsgId(Constant.MSGCODE_DRACC);
		String s = "<PAYACTSYNC_REQUEST>"
					+"<PLT_CODE>EPLAT170526114249219</PLT_CODE>"
					+"<TRX_CODE>MB01</TRX_CODE><TRX_SERNO>EPLAT002017052715272917889</TRX_SERNO>"
					+"<REQ_TIME>2017-05-27T15:31:59</REQ_TIME>"
					+"<ACT_TYPE>1</ACT_TYPE>"
					+"<DBT_CODETYPE>33</DBT_CODETYPE>"
					+"<DBT_CODE>123456789</DBT_CODE>"
					+"<DRACC_NO>123456789012</DRACC_NO>"
					+"<DRACC_CUR>CNY</DRACC_CUR>"
					+"<DRACC_NAME>test</DRACC_NAME>"
					+"<SPT1>http://127.0.0.1:9080/ebctcustom/SendMqMsg.do</SPT1>"
					+"<SPT2></SPT2>"
					+"<SPT3></SPT3>"
					+"</PAYACTSYNC_REQUEST>";

		message.setContent(s);
		message.setMsgCode(Constant.MSGCODE_DRACC);
		// The signing inputs are set explicitly, so the properties with these names are not
		// consulted.
		message.setSignKeyStorePath("d:\\ebctmdemo\\MERCHANT_KEY_NAME.pfx");
		message.setSignKeyStorePassword("KEYSTORE_PASSWORD");
		message.setKeyName("MERCHANT_KEY_NAME");
		CreateMsg cm = new CreateMsg();
		message = cm.create(message);
		System.out.println("报文生成结果："+message.getMsg());
		System.out.println("报文发送结果："+HttpSender.doHttpSend(System.getProperty("ebct.sendUrl", "https://pay-gateway.example/ebcts/SendMqMsg.do"), message.getMsg(), 10000, 10000));
	}
}
