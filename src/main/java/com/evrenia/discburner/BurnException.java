/*
 * Checked exception that carries a BurnReason for burn failures.
 */
package com.evrenia.discburner;

public class BurnException extends Exception {
	private static final long serialVersionUID = 5610661913128279026L;

	public enum BurnReason {
        OK,
        FileNotFound,
        FileError,
        Unknown
    }
    
    public BurnReason reason;
    
    /**
     * With no reason given, the reason defaults to Unknown.
     */
    public BurnException() {
    	reason = BurnReason.Unknown;
    }
    
    public BurnException(BurnReason r) {
    	reason = r;
    }
}
