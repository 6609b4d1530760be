package com.dalverio.DASignVerify;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HsmStub;

/**
 * Runs the library against the HSM stand-in on port 6006, with user.home pointing at a temporary
 * folder that holds dtcrypt.ini (and the debug log).
 */
public class DaSignVerifyTest {

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static byte[] cert;
	private final DaSignVerify da = new DaSignVerify();
	private final byte[] plain = "签名数据 plain data".getBytes();

	@BeforeClass
	public static void startHsm() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		Files.write(new File(home.getRoot(), "dtcrypt.ini").toPath(),
				"ConnectCount = 3;\r\nSserverIpAddresses = 127.0.0.1,;\r\nSocketTimeOut = 30;\r\nPassWord = MTIzNDU2Nzg=;\r\n".getBytes());
		Thread hsm = new Thread(new HsmStub(resource("hsm.p12"), "12345678"));
		hsm.setDaemon(true);
		hsm.start();
		cert = Files.readAllBytes(Paths.get(resource("sign.cer")));
	}

	@Test
	public void signAllThenVerifyAll() throws Exception {
		byte[] signed = da.DA_SignAll(1, plain);
		assertEquals(172, signed.length);

		Signature jdk = Signature.getInstance("SHA1withRSA");
		jdk.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
		jdk.update(plain);
		assertTrue(jdk.verify(java.util.Base64.getDecoder().decode(signed)));

		assertEquals(0, da.DA_VerifyAll(plain, signed, cert));
		assertNotEquals(0, da.DA_VerifyAll("other data".getBytes(), signed, cert));
		try {
			da.DA_SignAll(2, plain);
			fail("key 2 is not in the HSM");
		} catch (GeneralException expected) {
		}
	}

	@Test
	public void signPaddedHashThenVerifyHash() throws Exception {
		byte[] hash = da.DA_Sha1(plain);
		byte[] padded = da.DA_PKCS1Pad(hash);
		assertEquals(0, da.DA_Verify(hash, da.DA_Sign(1, padded), cert));
	}

	@Test
	public void unpadGivesHashBackAndLengthsAreChecked() throws Exception {
		byte[] hash = da.DA_Sha1(plain);
		assertArrayEquals(hash, da.DA_PKCS1UnPad(da.DA_PKCS1Pad(hash)));
		for (int length : new int[] {19, 21}) {
			try {
				da.DA_PKCS1Pad(new byte[length]);
				fail("pad of " + length + " bytes");
			} catch (GeneralException expected) {
			}
		}
		try {
			da.DA_PKCS1UnPad(new byte[127]);
			fail("unpad of 127 bytes");
		} catch (GeneralException expected) {
		}
	}

	@Test
	public void heldConnectionCarriesPackages() throws Exception {
		DASocketService service = new DASocketService();
		service.SM3_Select();
		try {
			byte[] reply = service.DASS_SM3_Transport(
					DAPackage.Pkg_Data(DAPackage.PKGDATA_LOGIN, 0, null, 0, null, 0, 0, 0, null, null, "12345678", null, 0, null));
			assertEquals("Hello,host!", new String(reply, 4, 11));
		} finally {
			service.DASS_Release_Select();
		}
	}

	@Test(timeout = 60000)
	public void oneHeldConnectionAtATimeAcrossInstances() throws Exception {
		final AtomicInteger holding = new AtomicInteger(), most = new AtomicInteger();
		Thread[] threads = new Thread[6];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				DASocketService service = new DASocketService();
				for (int i = 0; i < 30; i++) {
					try {
						service.SM3_Select();
						most.accumulateAndGet(holding.incrementAndGet(), Math::max);
						Thread.sleep(2);
						holding.decrementAndGet();
					} catch (Exception e) {
						throw new RuntimeException(e);
					} finally {
						service.DASS_Release_Select();
					}
				}
			});
			threads[t].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		assertEquals(1, most.get());
	}

	@Test
	public void debugSwitchStopsTheLog() throws Exception {
		Util.Debug_Message("first\r\n");
		File log = log();
		long size = log.length();
		DAJCE.DAJCE_SetDebug(false);
		try {
			assertFalse(DAJCE.DAJCE_GetDebug());
			Util.Debug_Message("not written\r\n");
			assertEquals(size, log.length());
		} finally {
			DAJCE.DAJCE_SetDebug(true);
		}
		Util.Debug_Message("written\r\n");
		assertTrue(log.length() > size);
	}

	@Test
	public void verifyTestTimesVerificationsAndSigningGoesOnAfterDaEnd() throws Exception {
		File dir = new File("D:/certForTest");
		dir.mkdirs();
		Files.write(new File(dir, "sign.cer").toPath(), cert);
		Files.write(new File(dir, "signData").toPath(), da.DA_SignAll(1, plain));
		Files.write(new File(dir, "plainData").toPath(), plain);
		Files.write(new File(dir, "cert.cer").toPath(), cert);
		Files.write(new File(dir, "cert.crl").toPath(), new byte[0]);
		int verified = count(new String(Files.readAllBytes(log().toPath())), "DA_VerifyAll Verify Result Is：0");
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// one answer a read, as a terminal gives them; the second is shorter than the first
		System.setIn(new SequenceInputStream(new ByteArrayInputStream("100\n".getBytes()),
				new ByteArrayInputStream("1\n".getBytes())));
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			verifyTest.main(new String[0]);
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
			dir.getParentFile().delete();
		}
		String out = printed.toString("UTF-8");
		assertTrue(out, out.contains("每秒为："));
		assertFalse(out, out.contains("Verify Error"));
		assertFalse(out, out.contains("fail"));
		assertEquals(verified + 100, count(new String(Files.readAllBytes(log().toPath())), "DA_VerifyAll Verify Result Is：0"));

		assertTrue("DaEnd closed the connections", DAJCE.DAJCE_Socket[0][0].isClosed());
		assertEquals(172, da.DA_SignAll(1, plain).length);
	}

	private static File log() {
		File[] logs = home.getRoot().listFiles((dir, name) -> name.startsWith("dajce-"));
		assertEquals(1, logs.length);
		return logs[0];
	}

	private static int count(String text, String part) {
		return text.split(part, -1).length - 1;
	}

	private static String resource(String name) {
		return new File("src/test/resources", name).getPath();
	}
}
