/*
 * Checked exception that carries one of VNCClient's ERR_ codes beside its message.
 */
package com.alteza.vncclient;

public class VNCException extends Exception {
	
	private int m_errID;
	
	public VNCException(String message, int errID) {
		super(message);
		
		m_errID = errID;
	}
	
	public int getErrID() {
		return m_errID;
	}		
	
}
