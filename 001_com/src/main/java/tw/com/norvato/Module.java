/*
 * Loads the native P11JNI library and initializes the Token layer once per JVM. After that it
 * hands out one shared Module that lists token ids and creates Token objects for them.
 * initialize() must return true before getInstance() is called, or getInstance throws.
 */
package tw.com.norvato;

import com.talrorix.gpki.app.GetOS;

public class Module {
    
    /**
     * This becomes true only after Token.initialize() returns 0. After a failure it stays false,
     * so the next call loads the library and runs Token.initialize() again.
     */
    private static boolean initialized = false;
    private static long handle = 0;
    private static Module instance;
    
    private static String version = "2.2.20130710";
    
    public static synchronized boolean initialize() {

        if(initialized) {
            return true;
        }

        System.out.println("NORVATO Module initialize");
        try {
            // OS type 1 needs the 32-bit library on a 32-bit JVM
            if(GetOS.getType() == GetOS.OPERATING_SYSTEM_WIN) {
                // If the property is absent, equals throws NullPointerException. The catch below
                // then loads P11JNI. An UnsatisfiedLinkError from loadLibrary is an Error, so it
                // is not caught there.
                String osbit = System.getProperty("sun.arch.data.model");
                if(osbit.equals("32")) {
                    System.loadLibrary("P11JNI32");
                }else {
                    System.loadLibrary("P11JNI");
                }                
            }else {
                System.loadLibrary("P11JNI");
            }
        }catch(Exception e) {
            e.printStackTrace();
            System.loadLibrary("P11JNI");
        }
        if(Token.initialize() != 0) {
            return false;
        }
        initialized = true;
        return true;
    }
    
    public static String getVersion() {
        return version;
    }

    
    /**
     * Creation is lazy and, unlike initialize, not synchronized.
     */
    public static Module getInstance() {
        if(!initialized) {
            throw new RuntimeException("Initialize module first");
        }
        if(instance == null) {
            instance = new Module();
        }
        return instance;

    }
    
    public int[] getTokens() {
        return Token.getTokenIds(0L);
    }
    
    public Token getToken(int id) {
        // Every call builds a new Token, even for the same id, and nothing is cached.
        return new Token(id);
    }
    
    
    
}
