/*
 * Holds one term's payment details as parsed by Gson: outstanding amount, offline and online
 * status fields, and pdfLink.
 */
package com.cyvaren.app.parent.menu.items.fee;

class StudentFee {
    Double outstandingAmount;
    String offline_paystatus_key;
    String online_status;
    String pdfLink;

    public Double getOutstandingAmount() {
        return outstandingAmount;
    }
}
