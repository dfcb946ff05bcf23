/*
 * Tests Licence in three ways: a store-then-load round trip of its fields, the exact bytes of its
 * effective content, and check returning false for an unsigned licence.
 */
package com.prinetec.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Test;

public class LicenceTest {

	/**
	 * Takes the first alias of the JDK's default trust store, opened with its default password, to
	 * get a real certificate that needs no test fixture.
	 */
	static Certificate trustedCertificate() throws Exception{
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		store.load(new FileInputStream(System.getProperty("java.home")+"/lib/security/cacerts"),"changeit".toCharArray());
		return store.getCertificate(store.aliases().nextElement());
	}

	@Test
	public void storeThenLoadKeepsEveryField() throws Exception{
		Licence lic = new Licence();
		lic.setCompanyName("示例企业");
		lic.setEmail("support@vendor.example");
		lic.setRegisterId("R-001");
		lic.setMechineIdentify("1234ABCD");
		lic.setMaxClientNum(5);
		lic.setSignature(new byte[]{1,2,3,-4});
		StringWriter out = new StringWriter();
		lic.store(out);

		// The StringWriter holds characters, so the test encodes them as GB2312 to give load a
		// byte stream.
		Licence read = Licence.load(new ByteArrayInputStream(out.toString().getBytes("GB2312")));
		assertEquals("示例企业",read.getCompanyName());
		assertEquals("support@vendor.example",read.getEmail());
		assertEquals("R-001",read.getRegisterId());
		assertEquals("1234ABCD",read.getMechineIdentify());
		assertEquals(5,read.getMaxClientNum());
		assertEquals(lic.getSignature(),read.getSignature());
	}

	@Test
	public void effectiveContentIsIdentityThenClientLimit(){
		Licence lic = new Licence();
		lic.setMechineIdentify("1234ABCD");
		lic.setMaxClientNum(5);
		// Worked example: the hex identity 1234ABCD becomes four bytes after four leading zeros,
		// which makes eight, followed by maxClientNum 5 as a four-byte big-endian int, for twelve
		// bytes in all.
		assertArrayEquals(new byte[]{0,0,0,0,0x12,0x34,(byte)0xAB,(byte)0xCD,0,0,0,5},lic.makeEffectiveContent());
		byte[] sig = {9,-1,0,127};
		lic.setSignature(sig);
		// The array includes negative and boundary byte values, and the test expects
		// signatureBytes to return the same bytes that were set.
		assertArrayEquals(sig,lic.signatureBytes());
	}

	@Test
	public void checkRefusesWhereTheIdentityCannotBeRead() throws Exception{
		Licence lic = new Licence();
		lic.setMechineIdentify("1234ABCD");
		// Only the identity is set, with no signature and no client limit, and the test expects
		// check to return false rather than throw.
		assertFalse(lic.check(trustedCertificate()));
	}
}
