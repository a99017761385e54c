/*
 * Gathers two custom permission names as string constants under a nested permission class, so they
 * can be referenced as fields.
 */
package com.facebook.login;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.RenvoZa.Rummy.permission.C2D_MESSAGE";
        public static final String PAYMENT_BROADCAST_PERMISSION = "com.RenvoZa.Payment.fortumo.PAYMENT_BROADCAST_PERMISSION";
    }
}
