package com.dratania.ebct.bean;

import static org.junit.Assert.*;

import com.dratania.ebct.util.ProFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void emptyFieldsFallBackToTheSettings() throws Exception {
		final File body = folder.newFile("body.xml");
		FileOutputStream out = new FileOutputStream(body);
		out.write("<ROOT>张三</ROOT>".getBytes("UTF-8"));
		out.close();

		Message message = new Message();
		message.setMsgVersion("");
		assertEquals(new ProFactory().getPropValue("MsgVersion"), message.getMsgVersion());
		assertNotNull(message.getMsgVersion());
		message.setPro(new ProFactory() {
			public String getPropValue(String key) {
				return "contentFilePath".equals(key) ? body.getPath() : super.getPropValue(key);
			}
		});
		assertEquals("<ROOT>张三</ROOT>", message.getContent());
	}
}
