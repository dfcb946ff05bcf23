/*
 * Tests that LicenceHelper resolves a name as a file path or as a class-path resource, and that it
 * turns an encoded certificate stream into a Certificate.
 */
package com.prinetec.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;

import org.junit.Test;

public class LicenceHelperTest {

	@Test
	public void loadsCertificateFromFilePath() throws Exception{
		Certificate cert = LicenceTest.trustedCertificate();
		// The test writes the encoding of a real certificate to a temporary file, so the
		// certificate loaded back can be compared with equals.
		File file = File.createTempFile("vendor",".cer");
		file.deleteOnExit();
		Files.write(file.toPath(),cert.getEncoded());
		assertEquals(cert,LicenceHelper.loadCertificate(LicenceHelper.getResource(file.getPath())));
	}

	@Test
	public void findsClassPathResourceWhenNoFile(){
		// The test expects a non-null result for a path that names a class-path resource.
		assertNotNull(LicenceHelper.getResource("/com/prinetec/security/Licence.class"));
	}

	/**
	 * The test expects an empty stream to end in a NullPointerException, not in a certificate.
	 */
	@Test(expected = NullPointerException.class)
	public void emptyStreamIsNoCertificate() throws Exception{
		LicenceHelper.loadCertificate(new ByteArrayInputStream(new byte[0]));
	}
}
