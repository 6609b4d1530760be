package com.dratania.ebct.auth;

import com.dratania.ebct.util.Base64;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * SHA1withRSA signing with a PKCS#12 key store and verifying with an X.509 certificate
 * (xmldsig#rsa-sha1).
 */
public class Auth {

	private static final String ALGORITHM = "SHA1withRSA";

	/**
	 * Signs the UTF-8 bytes of data with the private key entry of the key store, whose key
	 * password is the store password, and returns the signature as Base64 text.
	 */
	public static String sign(String keyStorePath, String keyStorePassword, String data) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keyStorePath);
		try {
			ks.load(in, keyStorePassword.toCharArray());
		} finally {
			in.close();
		}
		PrivateKey key = null;
		for (Enumeration<String> aliases = ks.aliases(); key == null && aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (ks.isKeyEntry(alias)) {
				key = (PrivateKey) ks.getKey(alias, keyStorePassword.toCharArray());
			}
		}
		if (key == null) {
			throw new Exception("No private key in " + keyStorePath);
		}
		Signature signature = Signature.getInstance(ALGORITHM);
		signature.initSign(key);
		signature.update(data.getBytes("UTF-8"));
		return Base64.encode(signature.sign());
	}

	/**
	 * Checks the Base64 signature over the UTF-8 bytes of data with the certificate file (DER or
	 * PEM). dn is the subject DN the certificate must have; it is not checked when null.
	 */
	public static boolean verify(String certPath, String signature, String data, String dn) throws Exception {
		X509Certificate cert;
		InputStream in = new FileInputStream(certPath);
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
		if (dn != null && !dn.equals(cert.getSubjectX500Principal().getName())) {
			return false;
		}
		Signature verifier = Signature.getInstance(ALGORITHM);
		verifier.initVerify(cert);
		verifier.update(data.getBytes("UTF-8"));
		return verifier.verify(Base64.decode(signature));
	}
}
