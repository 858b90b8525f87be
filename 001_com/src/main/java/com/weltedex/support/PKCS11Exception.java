/*
 * Checked error of the signing component that carries only a message, with one shared instance for
 * a package that has no content.
 */
package com.weltedex.support;

/**
 * 簽章元件的錯誤
 */
public class PKCS11Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public static final PKCS11Exception THERE_IS_NO_CONTENT_IN_PACKAGE = new PKCS11Exception("There is no content in package");

    public PKCS11Exception(String message) {
        super(message);
    }
}
