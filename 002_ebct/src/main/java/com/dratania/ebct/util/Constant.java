/*
 * String constants for the EBCT utilities: the UTF-8 charset the gzip helper uses for message
 * text, the charset of the local message store, an XML declaration, a default date and the
 * six-zero success code.
 */
package com.dratania.ebct.util;

import org.apache.log4j.Logger;

public class Constant {
	private static Logger logger = Logger.getLogger(Constant.class);
	/*
	 * EBCT系统MQ消息编码
	 */
	public static final String MQ_MSG_CHARSET_NAME = "UTF-8";
	/*
	 * MQ消息本地数据库编码
	 */
	public static final String LOCAL_MSG_CHARSET_NAME = "ISO-8859-1";

	public static final String EBCT_MQ_CLERK_ID = "EBCTMQAUTO";

	public static final String FULLXSDKEY = "fullmsg";

	public static final String MSG_DATE_DEFAULT_STR = "1970-01-01";

	public static final String MSG_RESP_RETCODE_SUCCESS = "000000";

	public static final String docHead = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Unlike the other fields, these five message codes are not final, so any code may reassign
	 * them at run time.
	 */
	public static  String MSGCODE_QDRACC = "MC0100";
	public static  String MSGCODE_QPAY = "MC0200";
	public static  String MSGCODE_DRACC = "MB0100";
	public static  String MSGCODE_PAY = "MZ0100";
	public static  String MSGCODE_REC = "MD0100";

	public static final String MSG_RETCODE_OK = "000000";
}
