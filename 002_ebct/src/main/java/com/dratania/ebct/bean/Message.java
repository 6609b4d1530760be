/*
 * Carries one short message through building and checking: the signing inputs, envelope fields and
 * body that CreateMsg reads, and the received text, verify certificate path and outcome that
 * HandleMsg reads and fills. Most getters return their field when it is neither null nor empty,
 * and otherwise look up the property of the same name through the ProFactory held in pro. A field
 * set to "" therefore behaves as if it were unset. msg, returnMsg and result have no fallback, and
 * content falls back to a file rather than a property. No looked-up value is cached, so each get
 * repeats the lookup.
 */
package com.dratania.ebct.bean;

import com.dratania.ebct.auth.PKCS7Tool;
import com.dratania.ebct.util.ProFactory;

import java.io.FileInputStream;
import java.io.InputStream;

public class Message {
	//待验签短报文
	private String msg;
	//签名证书文件路径
	private String signKeyStorePath;
	//签名证书密码
	private String signKeyStorePassword;
	//签名私钥别名
	private String keyName;
	//验签证书路径
	private String verifyKeyStorePath;
	//验签结果信息
	private String returnMsg;
	//验签结果
	private boolean result;
	//返回数据文件路径
	private String resultPath;
	//验签数据编码
	private String encoding;
	//短报文版本号 MsgVersion
	private String MsgVersion;
	//短报文类型 MsgCode 
	private String MsgCode;
	//发送方系统标识 MsgSender
	private String MsgSender;
	//接收方系统标识 MsgReceiver
	private String MsgReceiver ;
	//发送方流水号 MsgSerno
	private String MsgSerno;
	//节点识别号MsgNodSerno
	private String MsgNodSerno;
	//二次发送标志 MsgResendFlag
	private String MsgResendFlag;
	//通道类型MsgChannelType
	private String MsgChannelType;
	//发送时间MsgCreateTime
	private String MsgCreateTime;
	//报文体内容
	private String content;
	//交易代码
	private String msgId;
	//交易参数配置文件
	private ProFactory pro = new ProFactory();
	
	/**
	 * Holds the complete signed XML. CreateMsg stores it after building, and HandleMsg expects it
	 * before handling; no property fallback applies.
	 */
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	/**
	 * When content is null or "", the whole file named by the contentFilePath property is read as
	 * UTF-8. This happens on every call, because the text is returned but never stored in content.
	 * Any failure prints the stack trace and returns null.
	 */
	public String getContent() {
		if(null!=content && !"".equals(content)){
			return content;
		}else{
			String str = null;
			try{
				InputStream inputStream = new FileInputStream(pro.getPropValue("contentFilePath"));
				byte[] bodybyte = PKCS7Tool.readData(inputStream);
				// The file is always decoded as UTF-8, whatever getEncoding() returns. That value
				// is only written into the SignedData encoding attribute by CreateMsg.
				str = new String(bodybyte, "UTF-8");
			}catch(Exception e){
				e.printStackTrace();
			}	
			return str;
		}
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getMsgId() {
		// Also decides how CreateMsg codes the body: a value equal to Constant.MSGCODE_REC selects
		// gzip, and anything else selects Base64. An unset msgId therefore lets the msgId property
		// make that choice.
		if(null!=msgId && !"".equals(msgId)){
			return msgId;
		}else{
			return pro.getPropValue("msgId");
		}
		
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getEncoding() {
		// Only written into the SignedData encoding attribute. CreateMsg replaces it with "gzip"
		// for MSGCODE_REC, and the body itself is coded according to msgId, not this value.
		if(null!=encoding && !"".equals(encoding)){
			return encoding;
		}else{
			return pro.getPropValue("encoding");
		}	
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public String getSignKeyStorePath() {
		if(null!=signKeyStorePath && !"".equals(signKeyStorePath)){
			return signKeyStorePath;
		}else{
			return pro.getPropValue("signKeyStorePath");
		}	
	}
	public void setSignKeyStorePath(String signKeyStorePath) {
		this.signKeyStorePath = signKeyStorePath;
	}
	/**
	 * Set only by HandleMsg; it is null on a fresh Message.
	 */
	public String getReturnMsg() {
		return returnMsg;
	}
	public void setReturnMsg(String returnMsg) {
		this.returnMsg = returnMsg;
	}
	/**
	 * Stays false until HandleMsg stores the outcome of Auth.verify.
	 */
	public boolean isResult() {
		return result;
	}
	public void setResult(boolean result) {
		this.result = result;
	}
	public String getResultPath() {
		if(null!=resultPath && !"".equals(resultPath)){
			return resultPath;
		}else{
			return pro.getPropValue("resultPath");
		}	
	}
	public void setResultPath(String resultPath) {
		this.resultPath = resultPath;
	}

	public String getSignKeyStorePassword() {
		// Because empty counts as unset, setting "" here cannot override a configured
		// signKeyStorePassword property.
		if(null!=signKeyStorePassword && !"".equals(signKeyStorePassword)){
			return signKeyStorePassword;
		}else{
			return pro.getPropValue("signKeyStorePassword");
		}	
	}
	public void setSignKeyStorePassword(String signKeyStorePassword) {
		this.signKeyStorePassword = signKeyStorePassword;
	}
	public String getKeyName() {
		if(null!=keyName && !"".equals(keyName)){
			return keyName;
		}else{
			return pro.getPropValue("keyName");
		}	
	}
	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}
	/**
	 * HandleMsg passes this to Auth.verify; when it is unset, the verifyKeyStorePath property is
	 * used.
	 */
	public String getVerifyKeyStorePath() {
		if(null!=verifyKeyStorePath && !"".equals(verifyKeyStorePath)){
			return verifyKeyStorePath;
		}else{
			return pro.getPropValue("verifyKeyStorePath");
		}	
	}
	public void setVerifyKeyStorePath(String verifyKeyStorePath) {
		this.verifyKeyStorePath = verifyKeyStorePath;
	}
	public String getMsgVersion() {
		if(null!=MsgVersion && !"".equals(MsgVersion)){
			return MsgVersion;
		}else{
			return pro.getPropValue("MsgVersion");
		}	
	}
	public void setMsgVersion(String msgVersion) {
		MsgVersion = msgVersion;
	}
	/**
	 * HandleMsg overwrites this with the code parsed from the received envelope, which may be
	 * null. A null then reads back as the MsgCode property.
	 */
	public String getMsgCode() {
		if(null!=MsgCode && !"".equals(MsgCode)){
			return MsgCode;
		}else{
			return pro.getPropValue("MsgCode");
		}	
	}
	public void setMsgCode(String msgCode) {
		MsgCode = msgCode;
	}
	public String getMsgSender() {
		if(null!=MsgSender && !"".equals(MsgSender)){
			return MsgSender;
		}else{
			return pro.getPropValue("MsgSender");
		}	
	}
	public void setMsgSender(String msgSender) {
		MsgSender = msgSender;
	}
	public String getMsgReceiver() {
		if(null!=MsgReceiver && !"".equals(MsgReceiver)){
			return MsgReceiver;
		}else{
			return pro.getPropValue("MsgReceiver");
		}	
	}
	public void setMsgReceiver(String msgReceiver) {
		MsgReceiver = msgReceiver;
	}
	public String getMsgSerno() {
		if(null!=MsgSerno && !"".equals(MsgSerno)){
			return MsgSerno;
		}else{
			return pro.getPropValue("MsgSerno");
		}	
	}
	public void setMsgSerno(String msgSerno) {
		MsgSerno = msgSerno;
	}
	public String getMsgNodSerno() {
		if(null!=MsgNodSerno && !"".equals(MsgNodSerno)){
			return MsgNodSerno;
		}else{
			return pro.getPropValue("MsgNodSerno");
		}
	}
	public void setMsgNodSerno(String msgNodSerno) {
		MsgNodSerno = msgNodSerno;
	}
	public String getMsgResendFlag() {
		if(null!=MsgResendFlag && !"".equals(MsgResendFlag)){
			return MsgResendFlag;
		}else{
			return pro.getPropValue("MsgResendFlag");
		}	
	}
	public void setMsgResendFlag(String msgResendFlag) {
		MsgResendFlag = msgResendFlag;
	}
	public String getMsgChannelType() {
		if(null!=MsgChannelType && !"".equals(MsgChannelType)){
			return MsgChannelType;
		}else{
			return pro.getPropValue("MsgChannelType");
		}	
	}
	public void setMsgChannelType(String msgChannelType) {
		MsgChannelType = msgChannelType;
	}
	/**
	 * No time is generated here. Without a set value, the same property text is sent on every
	 * message.
	 */
	public String getMsgCreateTime() {
		if(null!=MsgCreateTime && !"".equals(MsgCreateTime)){
			return MsgCreateTime;
		}else{
			return pro.getPropValue("MsgCreateTime");
		}
	}
	public void setMsgCreateTime(String msgCreateTime) {
		MsgCreateTime = msgCreateTime;
	}
	/**
	 * Replacing pro changes the fallback source for every later get, including the contentFilePath
	 * lookup in getContent.
	 */
	public ProFactory getPro() {
		return pro;
	}
	public void setPro(ProFactory pro) {
		this.pro = pro;
	}

}
