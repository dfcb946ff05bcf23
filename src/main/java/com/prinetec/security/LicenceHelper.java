/*
 * Finds an input stream for a path and parses an X.509 certificate from a stream. getResource
 * tries the path as a file first, then falls back to a classpath resource. loadCertificate checks
 * that data is available before parsing.
 */
package com.prinetec.security;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class LicenceHelper {

	public LicenceHelper() {}

	public static InputStream getResource(String path){
		InputStream in=null;
		try{
			in = new FileInputStream(path);
			if(in != null){
				return in;
			}
		}catch(Throwable ex){
		}
		// Reached when opening the file fails. It returns null if no classpath resource matches
		// either.
		return LicenceHelper.class.getResourceAsStream(path);
	}

	public static Certificate loadCertificate(InputStream in) throws IOException,CertificateException{
		BufferedInputStream bin = new BufferedInputStream(in);

		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// An empty stream is reported as a NullPointerException that carries the stream in its
		// message.
		if (bin.available() > 0) {
			return factory.generateCertificate(in);
		}else {
			throw new NullPointerException("Cannot load trusted certificate\t from "+in);
		}
	}
}
