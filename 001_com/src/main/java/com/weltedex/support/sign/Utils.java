/*
 * Helpers that find a native PKCS#11 library on the system PATH, build the inline SunPKCS11
 * configuration text that PKCS11Signer passes to configure, and expose the shared module list from
 * Constants.
 */
package com.weltedex.support.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Utils {

    
    
   /**
    * Tries each PATH entry joined with the platform file name from mapLibraryName, for example
    * "foo" becomes "foo.dll" on Windows and "libfoo.so" on Linux. The first existing file wins and
    * null is returned if none match. A failed read test is only printed, and the path is still
    * returned. PATH must be set.
    */
   protected static String getLibraryPath(String libraryName)
   {

        // search the PATH entries for the library file
         
        String commonPathString = System.getenv("PATH");
        String[] commonPaths = commonPathString.split(System.getProperty("path.separator"));
        List<String> libraryPaths = new ArrayList<String>();

        String driverPath = null;
        for (String tempLibraryPath : commonPaths) {

            String tempDriverPath = tempLibraryPath + System.getProperty("file.separator") + System.mapLibraryName(libraryName);
            System.out.println("tempDriverPath = " + tempDriverPath);
            File driver = new File(tempDriverPath);
            if (driver.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(driver);
                    System.out.println("Can read to FileInputStream");
                    fis.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                }

                driverPath = tempDriverPath;
                System.out.println("driverPath = " + driverPath);


                break;
            }
        }
        return driverPath;
        
    }
    
    // Builds the SunPKCS11 provider configuration with a unique provider name
    protected static String getConfigFile(long slotId,String driverPath)
    {
	// A fresh UUID gives every configured provider a distinct name, since Security.addProvider
	// does not add a second provider with a name already registered.
	UUID uniqueKey = UUID.randomUUID();
        // Any path containing that library name is swapped for the fixed system path; driverPath
        // must not be null.
        if(driverPath.indexOf("HiCOSPKCS11") > -1)
        {
            driverPath = "C:\\Windows\\System32\\HiCOSPKCS11.dll";
        }
         
        System.out.println("print C:\\Windows\\System32\\HiCOSPKCS11.dll");
        System.out.println("config driverPath = " + driverPath);
        // Lines are CRLF-separated; for slot 2 the text holds a "name = PROVIDER" line followed by
        // the UUID, a "library =" line, "slot = 2" and an empty disabledMechanisms set.
        String config = "name = PROVIDER" + uniqueKey.toString()
                + "\r\nlibrary = " + driverPath + "\r\n"
                + "slot = " + slotId + "\r\n"
                + " disabledMechanisms={ }\r\n";
         
        return config;
    }
    
    /**
     * Returns the Constants.MODULES list object itself, so callers share and see the same
     * instance.
     */
    public static List<Module> getModules() {
        return Constants.MODULES;
    }
}
