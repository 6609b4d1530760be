/*
 * Stand-in for the hardware security module (HSM) that DASignVerify talks to on TCP port 6006.
 * Not the real device: it serves login, RSA sign, RSA verify and logout from a PKCS#12 key store,
 * in the frames that DAPackage writes and DASocketService reads (every integer 4 bytes
 * big-endian; request: command, body length, body; reply: length, reply bytes).
 *
 * Usage: java -cp stubs/target/classes stubs.HsmStub <keystore.p12> <password>
 * The password opens the key store and its keys and is the login password it expects. Key number
 * n is the key under the alias "n" (RSA 1024 for 128-byte signatures).
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.crypto.Cipher;

public class HsmStub implements Runnable {

	static final int LOGIN = 0x00010000;
	static final int SIGN = 0x00009110;
	static final int VERIFY = 0x00009190;
	static final int LOGOUT = 0x00003001;
	static final int PORT = 6006;

	private final KeyStore keyStore = KeyStore.getInstance("PKCS12");
	private final String password;
	private final ServerSocket server;

	public HsmStub(String keyStorePath, String password) throws Exception {
		this.password = password;
		InputStream in = new FileInputStream(keyStorePath);
		try {
			keyStore.load(in, password.toCharArray());
		} finally {
			in.close();
		}
		server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: HsmStub <keystore.p12> <password>");
			System.exit(2);
		}
		HsmStub hsm = new HsmStub(args[0], args[1]);
		System.out.println("HSM stand-in listening on " + hsm.server.getLocalSocketAddress());
		hsm.run();
	}

	/** Accepts connections, each served in a thread of its own. */
	public void run() {
		while (true) {
			try {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}).start();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
	}

	private void serve(Socket socket) {
		boolean loggedIn = false;
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			while (true) {
				int command = in.readInt();
				if (command == LOGOUT) {
					break;
				}
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				byte[] reply;
				if (command == LOGIN) {
					loggedIn = login(body);
					reply = loggedIn ? "Hello,host!".getBytes("US-ASCII") : code(1);
				} else if (!loggedIn) {
					reply = code(2);
				} else if (command == SIGN) {
					reply = sign(ByteBuffer.wrap(body));
				} else if (command == VERIFY) {
					reply = verify(ByteBuffer.wrap(body));
				} else {
					reply = code(3);
				}
				out.writeInt(reply.length);
				out.write(reply);
				out.flush();
			}
		} catch (EOFException e) {
			// the client went away
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** "Hello,server!" followed by the password right-aligned in 32 bytes. */
	private boolean login(byte[] body) throws IOException {
		if (body.length != 45 || !"Hello,server!".equals(new String(body, 0, 13, "US-ASCII"))) {
			return false;
		}
		int start = 13;
		while (start < body.length && body[start] == 0) {
			start++;
		}
		return password.equals(new String(body, start, body.length - start, "US-ASCII"));
	}

	/** key number, private key (zeros: the HSM's own key), PKCS#1 block: raw RSA private operation. */
	private byte[] sign(ByteBuffer body) {
		try {
			String alias = String.valueOf(body.getInt());
			bytes(body); // the private key field, unused: the key is the HSM's own
			byte[] block = bytes(body);
			if (!keyStore.isKeyEntry(alias)) {
				return code(4);
			}
			Key key = keyStore.getKey(alias, password.toCharArray());
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.ENCRYPT_MODE, key);
			byte[] signature = rsa.doFinal(block);
			return ByteBuffer.allocate(8 + signature.length).putInt(0).putInt(signature.length).put(signature).array();
		} catch (Exception e) {
			return code(5);
		}
	}

	/** flag, certificate, signature, PKCS#1 block: 0 when the raw RSA public operation gives the block. */
	private byte[] verify(ByteBuffer body) {
		try {
			body.getInt();
			Certificate cert = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(bytes(body)));
			byte[] signature = bytes(body);
			byte[] block = bytes(body);
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
			return code(Arrays.equals(rsa.doFinal(signature), block) ? 0 : 6);
		} catch (Exception e) {
			return code(7);
		}
	}

	private static byte[] bytes(ByteBuffer body) {
		byte[] data = new byte[body.getInt()];
		body.get(data);
		return data;
	}

	private static byte[] code(int code) {
		return ByteBuffer.allocate(4).putInt(code).array();
	}
}
