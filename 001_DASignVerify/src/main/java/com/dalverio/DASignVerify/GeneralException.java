package com.dalverio.DASignVerify;

import java.security.GeneralSecurityException;

public class GeneralException extends GeneralSecurityException {
	
    /**
     * Constructs a <code>GeneralException</code> with no detail
     * message.
     */
    public GeneralException() {}

    /**
     * Constructs a <code>GeneralException</code> with the specified
     * detail message.
     *
     * @param msg the detail message.
     */
    public GeneralException(String msg) {
	super(msg);
    }

}
