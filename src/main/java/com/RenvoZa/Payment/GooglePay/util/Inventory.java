package com.RenvoZa.Payment.GooglePay.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the user owns, as the billing service reported them.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase p) {
        mPurchases.add(p);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }
}
