/*
 * Describes a purchasable SMS bundle by its SKU and message count, for the two SKUs listed in
 * findAllSkus.
 */
package com.valtenia.ssms.domain;

public class SmsPack {

    private String sku;

    private int size;

    public static String SMS_PACK10 = "gateway_sms_balance_10";

    public static String SMS_PACK100 = "gateway_sms_balance_100";

    public SmsPack(String sku, int size) {
        this.sku = sku;
        this.size = size;
    }

    public String getSku() {
        return sku;
    }

    public int getSize() {
        return size;
    }

    public static String[] findAllSkus() {
        String[] skus = {SMS_PACK10, SMS_PACK100};
        return skus;
    }

    /**
     * SMS_PACK10 maps to 10 and every other SKU to 100; a null sku throws NullPointerException.
     */
    public static SmsPack findSmsPack(String sku) {
        int size = sku.equals(SMS_PACK10) ? 10 : 100;
        return new SmsPack(sku, size);
    }
}
