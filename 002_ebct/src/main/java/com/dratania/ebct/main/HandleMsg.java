/*
 * Checks a received signed message and extracts its business body. handle works in order: an empty
 * check, a schema check against the xsdFileId schema, parsing to a JDOM root, and reading MsgCode
 * from Object/Package/EnvelopInfo. It then decodes SignedData/Data by its encoding attribute and
 * verifies SignatureValue over the Data text with Auth.verify. Each failure before decoding sets
 * returnMsg and result to false and returns the same Message. getDataContent is shared with
 * parseMsgData, which decodes the body again to read one element from it.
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

public class HandleMsg {
	
	private Logger logger = Logger.getLogger(HandleMsg.class);
	
	//配置参数文件
	private ProFactory pro = new ProFactory();  //读取配置文件
	private XMLValidator validator;//需要验证的类

	public HandleMsg(){
		validator = new XMLValidator();
	};

	/**
	 * <p>处理短报文</p>
	 * <p>功能概述:处理短报文的解析和验证</p>
	 * <p>详细说明：</p>
	 * @param message
	 * @return
	 */
	public Message handle(Message message){
		// A message that contains only whitespace counts as empty.
		if(null==message.getMsg() || "".equals(message.getMsg().trim())){
			message.setReturnMsg("接收到的消息为空！");
			message.setResult(false);
			logger.error("接收到的消息为空！");
			return message;
		}
		logger.info("<System>-接收到报文  "+message.getMsg());
		//1、schema校验---整体校验
		boolean isValid = validator.validate(message.getMsg(),pro.getPropValue("xsdFileId"));
		if(!isValid){
			message.setReturnMsg("报文整体SCHEMA校验失败！");
			message.setResult(false);
			logger.error("报文整体SCHEMA校验失败！");
			return message;
		}else{
			logger.info("<System>-报文整体SCHEMA校验通过 ");
		}
		//2、解析合法的报文
		Element msgRoot = EBCTXmlTool.strToElement(message.getMsg());
		if(msgRoot == null) {
			message.setReturnMsg("无法识别的报文，报文格式错误！");
			message.setResult(false);
			logger.error("无法识别的报文，报文格式错误！");
			return message;
		}
		logger.info("<System>-开始报文的处理...");
		//3、获取报文类型节点MSGCODE信息
		String msgCode = getMsgCode(msgRoot);
		//将报文类型MSGCODE放入 msg中，为以后其它业务处理节点判断使用
		message.setMsgCode(msgCode);
		if(null==msgCode){
			message.setReturnMsg("<System>-报文数据格式错误！无法解析出MsgCode");
			message.setResult(false);
			logger.error("<System>-报文数据格式错误！无法解析出MsgCode");
			return message;
		}
		logger.info("<System>-MSGCODE="+msgCode);
		//4、获取业务短报文内容
		String dataContent;
		// 验签
		boolean verifyResult = false;
		try {
			// A missing element anywhere on this path throws NullPointerException, which the catch
			// below logs as a structure error.
			Element obj = msgRoot.getChild("Object",msgRoot.getNamespace());
			Element pack = obj.getChild("Package",obj.getNamespace());
			Element signDataEle = pack.getChild("SignedData",pack.getNamespace());
			Element signDataCont = signDataEle.getChild("Data",signDataEle.getNamespace());
			//获取Data节点内容被签名部分
			String signedData = signDataCont.getTextTrim().replaceAll("\r|\n","").trim();
			//获取业务消息节点的内容
			dataContent  = getDataContent(signDataEle,msgCode);
			// The body is stored before verification, so content is filled even when the signature
			// fails.
			message.setContent(dataContent);
			logger.info("<System>-取出报文体 ="+dataContent);
			//获取签名信息
			String signedMsg = msgRoot.getChildTextTrim("SignatureValue",msgRoot.getNamespace());
			//5、验证签名
			verifyResult = Auth.verify(message.getVerifyKeyStorePath(), signedMsg, signedData,null);
			//6、返回验签结果
			message.setResult(verifyResult);
		} catch (Exception e) {
			logger.error("<System>-报文结构错误!");
			logger.error(e,e);
			// The finally block still runs after this return, and because verifyResult is still
			// false, returnMsg becomes the verify-failure text.
			return message;
		}finally{
			if(!verifyResult) {
				logger.error("<System>-签名验证失败！");
				message.setReturnMsg("<System>-签名验证失败！");
			}else {
				logger.info("<System>-签名验证成功！");
				message.setReturnMsg("<System>-签名验证成功！");
			}
		}
		return message;
	}

	/**
	 * <p>获取报文类型</p>
	 * <p>功能概述:从报文中获取到报文类型</p>
	 * <p>详细说明：</p>
	 * @param root
	 * @return
	 */
	public String getMsgCode(Element root){
		// Returns null when any element on the path is absent, because the resulting
		// NullPointerException is caught and logged.
		String msgCode = null;
		try {
			Element obj = root.getChild("Object",root.getNamespace());
			Element pack = obj.getChild("Package",obj.getNamespace());
			Element envEle = pack.getChild("EnvelopInfo",pack.getNamespace());
			msgCode = envEle.getChildTextTrim("MsgCode",envEle.getNamespace());
		} catch (Exception e) {
			logger.error(e,e);
		}
		if(logger.isDebugEnabled()){
			logger.debug("<System>-从报文解析出元素MsgCode的值为："+msgCode);
		}
		return msgCode;
	}
	
	/**
	 * <p>获取业务消息节点内容</p>
	 * <p>功能概述:从报文中获取到业务内容字符串</p>
	 * <p>详细说明：</p>
	 * @param signedData  SignedData节点
	 * @param msgCode     报文类型
	 * @return
	 */
	private String getDataContent(Element signedData,String msgCode){
		String dataContent = null;
		//获取业务数据
		Element data = signedData.getChild("Data",signedData.getNamespace());
		// The attribute is compared ignoring case, so "BASE64" and "Gzip" are accepted. A missing
		// or unknown value falls back on msgCode: gzip for MSGCODE_REC, Base64 otherwise.
		String encoding = signedData.getAttributeValue("encoding");
		//按编码方式解码
		try {
			if("base64".equalsIgnoreCase(encoding)) {
				dataContent = new String(Base64.decode(data.getTextTrim()),"UTF-8");
			}else if("gzip".equalsIgnoreCase(encoding)) {
				dataContent = Gzip.gzipDecode(data.getTextTrim());
			}else {
				logger.error("错误的编码方式！采用默认的解码方案");
				if(Constant.MSGCODE_REC.equals(msgCode)) {
					dataContent = Gzip.gzipDecode(data.getTextTrim());
				}else{
					dataContent = new String(Base64.decode(data.getTextTrim()),"UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e) {
			logger.error(e,e);
		}
		return dataContent;
	}
	
	/**
	 * <p>在报文中获取到指定结点的值</p>
	 * <p>功能概述:在报文中获取到指定结点的值</p>
	 * <p>详细说明：</p>
	 * @param root     报文document
	 * @param msgCode  报文类型
	 * @param tagName   节点名称  
	 * @return
	 */
	public String parseMsgData(Element root,String msgCode,String tagName){
		String tagValue = null;
		try {
			// Every lookup here uses the root's namespace, while handle uses each parent's
			// namespace. The two agree only while these elements share one namespace.
			Element signedData = root.getChild("Object",root.getNamespace()).getChild("Package",root.getNamespace()).getChild("SignedData",root.getNamespace());
			String dataStr = getDataContent(signedData,msgCode);
			Element trxRoot = EBCTXmlTool.strToElement(dataStr);
			// Reads only a direct child of the body's root element; a nested tag returns null.
			tagValue = trxRoot.getChildTextTrim(tagName,trxRoot.getNamespace());
		} catch (Exception e) {
			logger.error(e,e);
		}
		if(logger.isDebugEnabled()){
			logger.debug("<System>-从报文解析出元素"+tagName+"的值为："+tagValue);
		}
		return tagValue;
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
