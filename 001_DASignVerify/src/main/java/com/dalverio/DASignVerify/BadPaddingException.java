package com.dalverio.DASignVerify;

import java.security.GeneralSecurityException;

public class BadPaddingException extends GeneralSecurityException{
	
    /**
     * Constructs a <code>BadPaddingException</code> with no detail
     * message.
     */
    public BadPaddingException() {}

    /**
     * Constructs a <code>BadPaddingException</code> with the specified
     * detail message.
     *
     * @param msg the detail message.
     */
    public BadPaddingException(String msg) {
	super(msg);
    }

}
