package com.ralmevio.eobject.core.exception;

import java.io.Serializable;

public class EObjectCoreException extends Exception implements Serializable {

	/**
	 * Codes 451 to 454 are carried in errorCode. Constructors that take no code leave it at 0.
	 */
	public static final int UNAVAILABLE_INPUT_DATA = 451;
	public static final int UNAUTORISED_CHANGE_STATUS = 452;
	public static final int UNAUTORISED_REQUEST = 453;
	public static final int FORBIDDEN_REQUEST = 454;
	
	private static final long serialVersionUID = 1L;

    private int errorCode;

	/**
	 * Constructeur bu défaut
	 */
	public EObjectCoreException() {
		// Default message, with errorCode left at 0.
		this("No specified");
	}

	/**
	 * Constroteur avec un message en parametre
	 * 
	 * @param _message
	 */
	public EObjectCoreException(final String _message) {
		super(_message);
	}

	/**
	 * Constructor with message et throwable en parametre
	 * 
	 * @param _message
	 * @param _throwable
	 */
	public EObjectCoreException(final String _message, final Throwable _throwable) {
		super(_message, _throwable);
	}

    /**
     * Constructor with errorCode, message et throwable en parametre
     * 
     * @param _errorCode
     * @param _message
     * @param _throwable
     */
    public EObjectCoreException(int _errorCode, final String _message, final Throwable _throwable) {
        super(_message, _throwable);
        errorCode = _errorCode;
    }

	/**
	 * Constructor with errorCode and message en parametre
	 * 
	 * @param _errorCode
	 * @param _message
	 */
	public EObjectCoreException(int _errorCode, final String _message) {
		super(_message);
		errorCode = _errorCode;
	}

	
    /**
     * 0 when the exception was built without a code.
     */
    public int getErrorCode() {
        return errorCode;
    }
    

}
