/*
 * Shared integer request codes for the two payment flows.
 */
package com.RenvoZa.Rummy;

public class GlobalRequestCode {
	public static final int TF_FORTUMO_PAYMENT_SERVICE_CODE = 10001;
    public static final int TF_GOOGLE_PAYMENT_CODE = 10002;
}
