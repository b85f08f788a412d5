package com.meldetec.rutando.jg.user;

/** Lets tests of other packages build and re-parse a purchase list as User does. */
public final class Purchases {
    private Purchases() {
    }

    public static PurchaseList of(String xml) {
        return new PurchaseList(xml);
    }

    public static boolean reparse(PurchaseList list, String xml) {
        return list.parseXml(xml);
    }
}
