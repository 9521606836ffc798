/*
 * An EaseMobException subtype for a missing network connection, with optional message, cause or
 * error code.
 */
package com.melmeza.function.exceptions;

public class EMNetworkUnconnectedException extends EaseMobException{

    private static final long serialVersionUID = 1L;

    public EMNetworkUnconnectedException(){
    }
    
    public EMNetworkUnconnectedException(String message){
        super(message);
    }
    
    /**
     * The cause is attached through initCause because the superclass offers only no-argument and
     * message constructors.
     */
    public EMNetworkUnconnectedException(String message, Throwable throwable){
        super(message);
        super.initCause(throwable);
    }
    
    public EMNetworkUnconnectedException(int errorCode, String message){
        super(message);
        // This sets the errorCode field inherited from EaseMobException. The other constructors
        // leave it at -1.
        this.errorCode = errorCode;
    }
}
