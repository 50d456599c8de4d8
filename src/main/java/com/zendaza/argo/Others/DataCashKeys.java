package com.zendaza.argo.Others;

/**
 * Keys of the entries kept in DataCash.
 */
public class DataCashKeys {
    public static final String CASH_KEY_USER_STATE_TYPE = "CASH_KEY_USER_STATE_TYPE";
    public static final String CASH_KEY_TOKEN_PRICE = "CASH_KEY_TOKEN_PRICE";
    public static final String CASH_KEY_TOKEN_COST = "CASH_KEY_TOKEN_COST";
}
