/*
 * Holds one pending approval as five immutable strings, which ApprovalsAdapter reads to build a
 * row's text, tooltip and icon.
 */
package com.Pririro.FC_App;

public class Approval {
    private final String item_id;
    private final String item_text;
    private final String item_amount;
    private final String item_type;
    private final String date_time;

    /**
     * The argument order differs from the field order: date_time comes third, before amount and
     * type, so callers must pass the date before the amount.
     */
    public Approval(String item_id, String item_text, String date_time, String item_amount, String item_type) {
        this.item_id = item_id;
        this.item_text = item_text;
        this.item_amount = item_amount;
        this.item_type = item_type;
        this.date_time = date_time;
    }

    public String getItemID() {
        return item_id;
    }

    public String getItemText() {
        return item_text;
    }

    public String getDateTime() {
        return date_time;
    }

    public String getItemAmount() {
        return item_amount;
    }

    public String getItemType() {
        return item_type;
    }
}
