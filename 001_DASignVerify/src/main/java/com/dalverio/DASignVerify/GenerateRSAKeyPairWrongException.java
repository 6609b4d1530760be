package com.dalverio.DASignVerify;

public class GenerateRSAKeyPairWrongException extends Exception {

	/**
	 * Constructs a <code>GenerateRSAKeyPairWrongException</code> with no detail
	 * message.
	 */

	public GenerateRSAKeyPairWrongException() {
	}

	/**
	 * Constructs a <code>GenerateRSAKeyPairWrongException</code> with the specified
	 * detail message.
	 *
	 * @param msg the detail message.
	 */

	public GenerateRSAKeyPairWrongException(String msg) {
		super(msg);
	}
}
