package com.dalverio.DASignVerify;

/**
 * 打包或拆包出错.
 */
public class PackageWrongException extends java.lang.Exception {

    /**
     * 缺省构造函数.
     */
    public PackageWrongException() {
        super();
    }


    /**
     * 根据所给错误描述，构造打包或拆包出错异常.
     *
     * @param s String 错误描述
     */
    public PackageWrongException(String s) {
        // Checked exception; s is what getMessage returns later.
        super(s);
    }
}
