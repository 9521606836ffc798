/*
 * A checked exception base that carries a message and an int error code.
 */
package com.melmeza.function.exceptions;

public class EaseMobException extends Exception{

    private static final long serialVersionUID = 1L;

    public EaseMobException(){
    }
    
    public EaseMobException(String message){
        super(message);
    }
    
    /**
     * The default is -1 unless a subclass constructor assigns a code.
     */
    protected int errorCode = -1;
    
}
