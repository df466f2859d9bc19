/*
 * Checked exception that carries an integer billing result code along with the usual message and
 * cause. getResult returns the code passed to whichever constructor was used.
 */
package com.lorrario.core.billing;

public class BillingException extends Exception {
	private static final long serialVersionUID = 9152976173028589223L;
	int mResult;

	public BillingException (int result) {
	    super();
	    mResult = result;
	}

	public BillingException (int result, String message) {
	    super(message);
	    mResult = result;
	}

	public BillingException (int result, Exception cause) {
	    super(cause);
	    mResult = result;
	}

	public BillingException (int result, String message, Exception cause) {
	    super(message, cause);
	    mResult = result;
	}

    public int getResult(){
    	return mResult;
    }
}
