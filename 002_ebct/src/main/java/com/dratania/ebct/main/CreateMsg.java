/*
 * Builds the outgoing signed XML from a Message. create first parses the body as a format check,
 * then codes the body with encodeMsgData and signs that coded text with Auth.sign. It wraps the
 * signature value, the key name and the Package from addDataSign in a Signature element, checks
 * the result against the schema named by the xsdFileId property, and stores it with setMsg.
 * encodeMsgData runs twice per create, once for signing and once inside addDataSign. The signature
 * matches the Data text only while content and msgId return the same values on both runs.
 */
package com.dratania.ebct.main;

import com.dratania.ebct.auth.Auth;
import com.dratania.ebct.bean.Message;
import com.dratania.ebct.util.Base64;
import com.dratania.ebct.util.Constant;
import com.dratania.ebct.util.EBCTXmlTool;
import com.dratania.ebct.util.Gzip;
import com.dratania.ebct.util.ProFactory;
import com.dratania.ebct.util.XMLValidator;

import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class CreateMsg {
	
	private Logger logger = Logger.getLogger(CreateMsg.class);
	
	//配置参数文件
	private ProFactory pro = new ProFactory();  //读取配置文件
	
	private XMLValidator validator = new XMLValidator();//需要验证的类
	
	public CreateMsg(){
		
	};

	/**
	 * <p>构造短报文消息串</p>
	 * <p>功能概述:构造短报文消息串</p>
	 * <p>详细说明：</p>
	 * <p></p>
	 * @param message
	 * @return   返回信息Message
	 */
	public Message create(Message message)throws Exception {
		//解析报文
		Element msgRoot = EBCTXmlTool.strToElement(message.getContent());
		if(msgRoot == null) {
			logger.error("无法识别的报文，报文格式错误！");
		}
		//签名只对编码后的主报文体进行签名
		String signStr = encodeMsgData(message).replaceAll("\r|\n","").trim();
		String strSignval = Auth.sign(message.getSignKeyStorePath(),message.getSignKeyStorePassword(),signStr);//签名值
		//短报文xml
		StringBuffer msg = new StringBuffer();
		msg.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		msg.append("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
		msg.append("<SignedInfo>");
		msg.append("<CanonicalizationMethod/>");
		msg.append("<SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"/>");
		// The Reference URI #001 points at the Object id 001 below, so both literals must change
		// together.
		msg.append("<Reference URI=\"#001\">");
		msg.append("<DigestMethod/>");
		msg.append("<DigestValue/>");
		msg.append("</Reference>");
		msg.append("</SignedInfo>");
		msg.append("<SignatureValue>").append(strSignval).append("</SignatureValue>");
		// Comes from getKeyName, so an unset key name falls back to the keyName property.
		msg.append("<KeyInfo><KeyName>").append(message.getKeyName()).append("</KeyName></KeyInfo>");
		msg.append("<Object id=\"001\">");
		msg.append(addDataSign(message));
		msg.append("</Object>");
		msg.append("</Signature>");

		String msgStr = new String(msg);
		// Re-reads the UTF-8 bytes as ISO-8859-1 so that each byte becomes one char. A character
		// that takes three bytes in UTF-8 therefore appears as three chars in fullMsg.
		String fullMsg = new String(msgStr.getBytes("UTF-8"),"ISO-8859-1");
		// Validates the same text that is stored in msg, and HandleMsg validates a received msg
		// against the same xsdFileId schema.
		if(!validator.validate(fullMsg,pro.getPropValue("xsdFileId"))){
			logger.error("报文整体SCHEMA校验失败！");
		}
		message.setMsg(fullMsg);
		
		return message;
	}
	
	/**
	 * <p>给message数据添加签名</p>
	 * <p>功能概述:给短报文指定数据添加签名信息节点</p>
	 * <p>详细说明：</p>
	 * <p></p>
	 * @param message
	 * @return  指定数据的签名信息节点内容
	 */
	private String addDataSign(Message message) {
		//签名数据编码方式
		String signedDataEndcod = message.getEncoding();
		//如果是业务查询短报文
		if(Constant.MSGCODE_REC.equals(message.getMsgId())){
			//业务查询短报文采用gzip编码
			signedDataEndcod = "gzip";
		}
		// Each envelope value comes from a Message getter, so any field left unset is filled from
		// the property of the same name.
		StringBuffer packageStr = new StringBuffer();
		try{
			packageStr.append("<Package>");
			//添加信封信息
			packageStr.append("<EnvelopInfo>");
            packageStr.append("<MsgVersion>").append(message.getMsgVersion()).append("</MsgVersion>");
            packageStr.append("<MsgCode>").append(message.getMsgCode()).append("</MsgCode>");
            packageStr.append("<MsgSender>").append(message.getMsgSender()).append("</MsgSender>");
            packageStr.append("<MsgReceiver>").append(message.getMsgReceiver()).append("</MsgReceiver>");
            packageStr.append("<MsgSerno>").append(message.getMsgSerno()).append("</MsgSerno>");
            packageStr.append("<MsgNodSerno>").append(message.getMsgNodSerno()).append("</MsgNodSerno>");
            packageStr.append("<MsgResendFlag>").append(message.getMsgResendFlag()).append("</MsgResendFlag>");
            packageStr.append("<MsgChannelType>").append(message.getMsgChannelType()).append("</MsgChannelType>");
            packageStr.append("<MsgCreateTime>").append(message.getMsgCreateTime()).append("</MsgCreateTime>");
			packageStr.append("</EnvelopInfo>");

			//添加签名内容
			packageStr.append("<SignedData encoding=\"").append(signedDataEndcod).append("\">");
			// This Data text is the coded body without the CR/LF stripping done in create;
			// HandleMsg removes those characters before verifying.
			packageStr.append("<Data>").append(encodeMsgData(message)).append("</Data>");
			packageStr.append("</SignedData>");
			
			packageStr.append("</Package>");
		}catch(Exception e){
			logger.error(e,e);
		}
		
		return new String(packageStr);
	}

	/**
	 * <p>报文内容编码</p>
	 * <p>功能概述:按根据每个短报文的情况对应的编码方式编码成String</p>
	 * <p>详细说明：</p>
	 * <p></p>
	 * @param message
	 * @return
	 */
	private String encodeMsgData(Message message) {
		String enCodeStr = "";
		// Uses the same test as addDataSign, so the encoding attribute says gzip exactly when the
		// body is gzipped. Otherwise the attribute carries getEncoding() while the body is Base64
		// of the UTF-8 bytes.
		if (Constant.MSGCODE_REC.equals(message.getMsgId())) {
			//业务查询短报文gzip压缩编码
			enCodeStr = Gzip.gzipEncode(message.getContent());
		} else {
			//业务报文
			try {
				enCodeStr = Base64.encode(message.getContent().getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Every standard JVM must support UTF-8, so this branch does not run in practice,
				// and enCodeStr would stay "".
				logger.error(e, e);
			}
		}
		return enCodeStr;
	}
	
	public ProFactory getPro() {
		return pro;
	}

	public void setPro(ProFactory pro) {
		this.pro = pro;
	}

	public XMLValidator getValidator() {
		return validator;
	}

	public void setValidator(XMLValidator validator) {
		this.validator = validator;
	}
}
