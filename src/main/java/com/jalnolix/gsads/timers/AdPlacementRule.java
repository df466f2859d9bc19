package com.jalnolix.gsads.timers;

import com.jalnolix.gsservices.User;

/**
 * Single user targeting rule. Used in placements
 */
public class AdPlacementRule {

    public String mProperty;
    public Object mValue;
    public int mStrategy;

    /**
     * Ad placement rule
     *
     * @param property Property name for user
     * @param value    Value (String, Integer)
     * @param strategy Comparison strategy (-1, 0,1)
     */
    public AdPlacementRule(String property, Object value, int strategy) {
        mProperty = property;
        mValue = value;
        mStrategy = strategy;
    }

    /**
     * Whether user qualifies under this rule
     *
     * @param user user to compare to
     * @return true if qualifies
     */
    public boolean Qualify(User user) {
        // String values must equal the user's string property exactly. The strategy is ignored for
        // them.
        if (mValue instanceof String) {
            return ((String) mValue).equals(user.GetCustomPropertyString(mProperty));
        }

        // Only Integer or Long values are compared. Any other type, such as a Double from JSON,
        // never qualifies.
        if (!(mValue instanceof Integer) && !(mValue instanceof Long)) {
            return false;
        }

        long value = ((Number) mValue).longValue();
        int userValue = user.GetCustomPropertyInt(mProperty);

        // Sign of the strategy: above 0 means user greater, below 0 means user smaller, 0 means
        // equal. With strategy 1 and value 10, a user with 11 qualifies and a user with 10 does
        // not.
        if (mStrategy > 0) {
            return userValue > value;
        } else {
            if (mStrategy < 0) {
                return userValue < value;
            } else {
                return userValue == value;
            }
        }
    }

}
