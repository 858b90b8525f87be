package com.weltedex.support.sign;

/**
 * A PKCS#11 module: a display name and the library base name searched in PATH.
 */
public class Module {

    protected final String moduleName;
    protected final String libraryName;

    public Module(String moduleName, String libraryName) {
        this.moduleName = moduleName;
        this.libraryName = libraryName;
    }
}
