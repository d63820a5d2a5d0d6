/*
 * Loads a native library once, when the class is initialised, and records in loaded whether that
 * worked; the native methods are usable only when it is true.
 */
package com.zallevia.jsql;

class AuthenticationJNI {

    static public boolean loaded = false;

    static {
        try {
            String lib;
            lib = "JSQLTrustedAuthentication";
            System.loadLibrary(lib);
            TdsProxyListener.log("Loaded DLL:" + lib);
            loaded = true;

        }
        catch (UnsatisfiedLinkError e) {
        }
    }

    static public native void javaLog(String message);
    static public native int nativeConnectNoParams();
    static public native String nativeConnect(String securityMechanism,
        int clientVersion, String application, String applicationVersion,
        int ntAuthTimeout, int convertFlags, String tdsServer, int port);
}
