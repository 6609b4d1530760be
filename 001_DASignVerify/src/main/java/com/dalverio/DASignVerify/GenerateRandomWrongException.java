/*
 * Checked exception for failures while generating random numbers, carrying either no message or a
 * caller-supplied error description.
 */
package com.dalverio.DASignVerify;

/**
 * 生成随机数出错.
 */
public class GenerateRandomWrongException extends java.lang.Exception {

    /**
     * 缺省构造函数.
     */
    public GenerateRandomWrongException() {
        super();
    }
    
    /**
     * 根据所给错误描述，构造生成随机数出错异常.
     *
     * @param s String 错误描述
     */
    public GenerateRandomWrongException(String s) {
        super(s);
    }
}
