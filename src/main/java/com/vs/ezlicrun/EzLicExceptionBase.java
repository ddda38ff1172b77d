package com.vs.ezlicrun;

/**
 * Base of the key library's exceptions, and the default exception handler of
 * EzLicenseInfo.checkLicenseKeySecure. It carries a message code and a message that the library
 * sets before throwing: an error code and text on failure, or, when a caller's handler reports a
 * successful check, the warning bitmask and the next key cookie seed.
 *
 * Codes: 1 invalid key or cookie, 2 wrong product, 3 wrong application password public key,
 * 4 usage limit exceeded, 5 expired, 6 quota exhausted, 7 user / host mismatch,
 * 8 operating system check failed, 9 unexpected error, 10 custom handler refused,
 * 11 configuration error, 12 not activated.
 */
public class EzLicExceptionBase extends Exception
{
	private int messageCode;
	/**
	 * This field shadows Exception's message, so getMessage returns only what set stored. It is
	 * null on an instance that was never set.
	 */
	private String message;

	public EzLicExceptionBase()
	{
	}

	public int getMessageCode()
	{
		return messageCode;
	}

	public String getMessage()
	{
		return message;
	}

	/** Sets the code and message of an exception before it is thrown. */
	EzLicExceptionBase set(int code, String msg)
	{
		messageCode = code;
		message = msg;
		// Returns this so the exception can be set and thrown in one statement.
		return this;
	}

	/** Always throws the subclass that matches the code. */
	public static void throwLicenseException(int code, String msg) throws EzLicExceptionBase
	{
		EzLicExceptionBase e;
		// Codes 1, 2, 3, 7, 10 and 12 get the base class. Catching a subclass therefore catches
		// only the codes listed here.
		switch (code) {
		case 4:
		case 6:
			e = new EzLicExceptionExceededLimits();
			break;
		case 5:
			e = new EzLicExceptionExpired();
			break;
		case 8:
		case 9:
			e = new EzLicExceptionOS();
			break;
		case 11:
			e = new EzLicExceptionConfig();
			break;
		default:
			e = new EzLicExceptionBase();
		}
		throw e.set(code, msg);
	}

	/**
	 * Same as the other overload, with the arguments in the other order.
	 */
	public static void throwLicenseException(String msg, int code) throws EzLicExceptionBase
	{
		throwLicenseException(code, msg);
	}
}
