package com.dalverio.DASignVerify;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HsmStub;

/**
 * Runs in a JVM of its own (see the pom): the library loads from a dtcrypt.ini that lists eleven
 * devices while no HSM listens yet, and the HSM stand-in starts after.
 */
public class DASocketServiceTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@Test(timeout = 30000)
	public void elevenDevicesConnectOnceTheHsmIsUp() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		StringBuilder devices = new StringBuilder();
		for (int i = 0; i < 11; i++) {
			devices.append("127.0.0.1,");
		}
		Files.write(new File(home.getRoot(), "dtcrypt.ini").toPath(), ("ConnectCount = 2;\r\nSserverIpAddresses = "
				+ devices + ";\r\nSocketTimeOut = 30;\r\nPassWord = MTIzNDU2Nzg=;\r\n").getBytes());
		// every connect fails: nothing listens on port 6006 yet
		Class.forName(DASocketService.class.getName());
		Thread hsm = new Thread(new HsmStub("src/test/resources/hsm.p12", "12345678"));
		hsm.setDaemon(true);
		hsm.start();

		DaSignVerify da = new DaSignVerify();
		byte[] plain = "plain data".getBytes();
		byte[] cert = Files.readAllBytes(Paths.get("src/test/resources/sign.cer"));
		assertEquals(0, da.DA_VerifyAll(plain, da.DA_SignAll(1, plain), cert));
	}
}
