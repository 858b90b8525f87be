/*
 * Loads the PKCS#11 module list once, when the class is loaded, from the resources.module bundle.
 */
package com.weltedex.support.sign;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public class Constants {
    protected static final String C_GetFunctionList = "C_GetFunctionList";
    protected static final List<Module> MODULES;
    
    static {
    	ResourceBundle bundle = ResourceBundle.getBundle("resources.module");
    	// Expects moduleCount plus moduleName1..N and moduleLib1..N. A missing key or a
    	// non-numeric count makes class initialization fail.
    	int moduleCount = Integer.parseInt(bundle.getString("moduleCount"));
    	MODULES = new ArrayList<Module>();
    	for(int i=1;i<=moduleCount;i++){
    		MODULES.add(new Module(bundle.getString("moduleName"+i),bundle.getString("moduleLib"+i)));
    	}
    }
}
