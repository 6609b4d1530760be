package com.dalverio.DASignVerify;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilTest {

	@Test
	public void derLengthHelpers() {
		// long form with two length bytes, long form with one, short form, nothing
		assertArrayEquals(new byte[] {(byte) 0x82, 0x01, 0x2C}, Util.inttoByteArray(300));
		assertArrayEquals(new byte[] {(byte) 0x81, (byte) 0xC8}, Util.inttoByteArray(200));
		assertArrayEquals(new byte[] {0x64}, Util.inttoByteArray(100));
		assertNull(Util.inttoByteArray(0));

		byte[] der = {0x30, (byte) 0x82, 0x01, 0x2C, 0x30, 0x64};
		assertEquals(3, Util.lenofLen(der, 1));
		assertEquals(1, Util.lenofLen(der, 5));
		assertEquals(300, Util.lenofBuf(Util.getLenbuf(der, 1, 3)));
		assertEquals(100, Util.lenofBuf(Util.getLenbuf(der, 5, 1)));
		assertEquals(200, Util.lenofBuf(new byte[] {(byte) 0xC8}));
	}

	@Test
	public void byteHelpers() {
		assertArrayEquals(new byte[] {0x34, 0x12, 0, 0}, Util.intToBytes(0x1234));
		assertEquals(300, Util.Bytetoint(new byte[] {0x01, 0x2C}));
		assertTrue(Util.compareBytes(new byte[] {1, 2}, new byte[] {1, 2}));
		assertFalse(Util.compareBytes(new byte[] {1, 2}, new byte[] {1, 3}));
		assertFalse(Util.compareBytes(new byte[] {1}, new byte[] {1, 2}));
	}
}
