/*
 * Signals that a required padding mechanism is unavailable; as a GeneralSecurityException subclass
 * it is checked and can be caught along with other security errors.
 */
package com.dalverio.DASignVerify;

import java.security.GeneralSecurityException;

/**
 * 缺乏必要的填充机制.
 */
public class NoSuchPaddingException extends GeneralSecurityException {

    /**
     * 缺省构造函数.
     */
    public NoSuchPaddingException() {
        super();
    }
    
    /**
     * 根据所给错误描述，构造缺乏必要的填充机制异常.
     *
     * @param s String 错误描述
     */
    public NoSuchPaddingException(String s) {
        super(s);
    }
}
