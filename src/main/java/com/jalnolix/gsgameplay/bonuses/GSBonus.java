/*
 * Holds one bonus exactly as the constructor received it: id, timestamp, state, type, and an
 * amount kept as text. State has no getter, so only code in this package or in subclasses reads
 * it.
 */
package com.jalnolix.gsgameplay.bonuses;

public class GSBonus {
    protected long id;
    protected long ts;
    protected long state;
    protected String type;
    protected String amount;

    public GSBonus(long id_, long ts_, long state_, String type_, String amount_) {
        id = id_;
        ts = ts_;
        state = state_;
        type = type_;
        amount = amount_;
    }

    public long GetID() {
        return id;
    }

    public long GetTS() {
        return ts;
    }

    public String GetType() {
        return type;
    }

    public String GetAmount() {
        return amount;
    }
}
