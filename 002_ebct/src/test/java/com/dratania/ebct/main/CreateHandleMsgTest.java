package com.dratania.ebct.main;

import static org.junit.Assert.*;

import com.dratania.ebct.bean.Message;
import com.dratania.ebct.util.Base64;
import com.dratania.ebct.util.Constant;
import com.dratania.ebct.util.EBCTXmlTool;
import com.dratania.ebct.util.ProFactory;
import com.dratania.ebct.util.XMLValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jdom.Element;
import org.junit.Test;

public class CreateHandleMsgTest {

	static final String KEY_STORE = "src/test/resources/merchant.pfx";
	static final String CERT = "src/test/resources/merchant.cer";
	static final String BODY = "<PAYACTSYNC_REQUEST><TRX_CODE>MB01</TRX_CODE><DRACC_NAME>张三</DRACC_NAME></PAYACTSYNC_REQUEST>";

	/** A message signed with the test key store, as CreateMsgSample builds it. */
	static String create(String msgId) throws Exception {
		Message message = new Message();
		message.setMsgId(msgId);
		message.setContent(BODY);
		message.setMsgCode(msgId);
		message.setSignKeyStorePath(KEY_STORE);
		message.setSignKeyStorePassword("KEYSTORE_PASSWORD");
		message.setKeyName("MERCHANT_KEY_NAME");
		return new CreateMsg().create(message).getMsg();
	}

	private static Message handle(String msg, String cert) {
		Message message = new Message();
		message.setMsg(msg);
		message.setVerifyKeyStorePath(cert);
		return new HandleMsg().handle(message);
	}

	@Test
	public void createdMessageIsVerified() throws Exception {
		Message message = handle(create(Constant.MSGCODE_DRACC), CERT);
		assertTrue(message.getReturnMsg(), message.isResult());
		assertEquals("<System>-签名验证成功！", message.getReturnMsg());
		assertEquals(BODY, message.getContent());
		assertEquals(Constant.MSGCODE_DRACC, message.getMsgCode());
	}

	@Test
	public void gzipBodyOfQueryMessageIsVerified() throws Exception {
		String msg = create(Constant.MSGCODE_REC);
		assertTrue(msg.contains("<SignedData encoding=\"gzip\">"));
		Message message = handle(msg, CERT);
		assertTrue(message.getReturnMsg(), message.isResult());
		assertEquals(BODY, message.getContent());
	}

	@Test
	public void handleReportsEachFailure() throws Exception {
		String msg = create(Constant.MSGCODE_DRACC);

		Message empty = handle(" ", CERT);
		assertFalse(empty.isResult());
		assertEquals("接收到的消息为空！", empty.getReturnMsg());

		Message noKeyInfo = handle(msg.replaceFirst("<KeyInfo>.*</KeyInfo>", ""), CERT);
		assertFalse(noKeyInfo.isResult());
		assertEquals("报文整体SCHEMA校验失败！", noKeyInfo.getReturnMsg());

		String data = msg.replaceFirst("(?s).*<Data>(.*)</Data>.*", "$1");
		String otherData = Base64.encode(BODY.replace("张三", "李四").getBytes("UTF-8"));
		Message tampered = handle(msg.replace(data, otherData), CERT);
		assertFalse(tampered.isResult());
		assertEquals("<System>-签名验证失败！", tampered.getReturnMsg());

		Message otherParty = handle(msg, "src/test/resources/other.cer");
		assertFalse(otherParty.isResult());
		assertEquals("<System>-签名验证失败！", otherParty.getReturnMsg());
	}

	@Test
	public void parseMsgDataReadsATagOfTheBody() throws Exception {
		Element root = EBCTXmlTool.strToElement(create(Constant.MSGCODE_DRACC));
		assertEquals("张三", new HandleMsg().parseMsgData(root, Constant.MSGCODE_DRACC, "DRACC_NAME"));
		assertNull(new HandleMsg().parseMsgData(root, Constant.MSGCODE_DRACC, "NO_SUCH_TAG"));
	}

	@Test
	public void validatorRejectsMessageLackingAPart() throws Exception {
		String xsd = new ProFactory().getPropValue("xsdFileId");
		Element root = EBCTXmlTool.strToElement(create(Constant.MSGCODE_DRACC));
		assertTrue(new XMLValidator().validate(root, xsd));
		Element envelope = root.getChild("Object", root.getNamespace()).getChild("Package", root.getNamespace())
				.getChild("EnvelopInfo", root.getNamespace());
		envelope.removeChild("MsgSerno", root.getNamespace());
		assertFalse(new XMLValidator().validate(root, xsd));
	}

	@Test
	public void checksFromSeveralThreadsAtOnceGoThroughWithoutError() throws Exception {
		final String xsd = new ProFactory().getPropValue("xsdFileId");
		final String msg = create(Constant.MSGCODE_DRACC);
		final List<Object> errors = Collections.synchronizedList(new ArrayList<Object>());
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				errors.add(event.getMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		appender.setThreshold(Level.ERROR);
		Logger.getLogger(XMLValidator.class).addAppender(appender);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<Boolean>> verdicts = new ArrayList<Future<Boolean>>();
			for (int i = 0; i < 200; i++) {
				verdicts.add(pool.submit(() -> new XMLValidator().validate(msg, xsd)));
			}
			for (Future<Boolean> verdict : verdicts) {
				assertTrue(verdict.get());
			}
		} finally {
			pool.shutdown();
			Logger.getLogger(XMLValidator.class).removeAppender(appender);
		}
		assertEquals(Collections.emptyList(), errors);
	}
}
