package com.dratania.ebct.main;

import static org.junit.Assert.*;

import com.dratania.ebct.util.Constant;
import com.dratania.ebct.util.HttpSender;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GatewayStub;

public class SendTest {

	private static HttpServer gateway;
	private static String url;

	@BeforeClass
	public static void startGateway() throws Exception {
		gateway = GatewayStub.start(0, CreateHandleMsgTest.CERT);
		url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/ebcts/SendMqMsg.do";
	}

	@AfterClass
	public static void stopGateway() {
		gateway.stop(0);
	}

	@Test
	public void gatewayAcceptsOnlyASignedMessage() throws Exception {
		String msg = CreateHandleMsgTest.create(Constant.MSGCODE_DRACC);
		assertTrue(HttpSender.doHttpSend(url, msg, 5000, 5000));
		assertFalse(HttpSender.doHttpSend(url, msg.replace("<Data>", "<Data>AAAA"), 5000, 5000));

		ServerSocket free = new ServerSocket(0);
		free.close();
		assertFalse(HttpSender.doHttpSend("http://127.0.0.1:" + free.getLocalPort() + "/", msg, 5000, 5000));
	}

	@Test
	public void createMsgSampleSendsItsMessage() throws Exception {
		File keyStore = new File("d:\\ebctmdemo\\MERCHANT_KEY_NAME.pfx");
		Files.copy(new File(CreateHandleMsgTest.KEY_STORE).toPath(), keyStore.toPath());
		System.setProperty("ebct.sendUrl", url);
		try {
			String out = run(() -> CreateMsgSample.main(new String[0]));
			assertTrue(out, out.contains("报文生成结果：<?xml"));
			assertTrue(out, out.contains("报文发送结果：true"));
		} finally {
			System.clearProperty("ebct.sendUrl");
			keyStore.delete();
		}
	}

	@Test
	public void handleMsgSampleVerifiesTheSavedMessage() throws Exception {
		File saved = new File("d:\\ebctmdemo\\BOC-MSG-RET.txt");
		File cert = new File("d:\\ebctmdemo\\boc-sub.cer");
		FileOutputStream out = new FileOutputStream(saved);
		out.write(CreateHandleMsgTest.create(Constant.MSGCODE_DRACC).getBytes("ISO-8859-1"));
		out.close();
		Files.copy(new File(CreateHandleMsgTest.CERT).toPath(), cert.toPath());
		try {
			String printed = run(() -> HandleMsgSample.main(new String[0]));
			assertTrue(printed, printed.contains("签名验证结果：<System>-签名验证成功！"));
			assertTrue(printed, printed.contains("业务报文内容：" + CreateHandleMsgTest.BODY));
		} finally {
			saved.delete();
			cert.delete();
		}
	}

	interface Main {
		void run() throws Exception;
	}

	private static String run(Main main) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(stdout);
		}
		return printed.toString("UTF-8");
	}
}
