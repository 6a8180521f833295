/*
 * Immutable record of one list entry: server id, device and tag text, date text, amount, and a
 * direction code that the adapter treats as sent when it is 1.
 */
package com.Pririro.FC_App;

public class Transaction {
    private final String item_id;
    private final String device;
    private final String tag;
    private final String date;
    private final double amount;
    private final Integer direction;

    public Transaction(String item_id, String device, String tag, String date, double amount, Integer direction) {
        this.item_id = item_id;
        this.device = device;
        this.tag = tag;
        this.date = date;
        this.amount = amount;
        this.direction = direction;
    }

    public String getId() {
        return item_id;
    }

    public String getDevice() {
        return device;
    }

    public String getTag() {
        return tag;
    }

    public String getDate() {
        return date;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * The Integer is unboxed and widened, so 1 comes back as 1.0; comparisons with int literals in
     * the adapter still match.
     */
    public double getDirection() {
        return direction;
    }
}
