/*
 * Turns a raw customer id into display text by removing a 10000000 offset, and labels an empty
 * result as Unassigned.
 */
package app.distributor;

public abstract class CustomerIdFormatter {
    public static String normalizeCustomerId(String rawCustId) {
        if (rawCustId == null) {
            return "";
        }
        String trimmed = rawCustId.trim();
        if (trimmed.isEmpty() || trimmed.equals("0")) {
            return "";
        }
        try {
            long value = Long.parseLong(trimmed);
            if (value <= 0L) {
                return "";
            }
            // Example: "10000042" gives "42" and "42" stays "42"; "-5", "0" or "abc" give "".
            if (value >= 10000000L) {
                value -= 10000000L;
            }
            return String.valueOf(value);
        }
        catch (NumberFormatException e) {
            return "";
        }
    }

    public static String formatCustomerLabel(String rawCustId) {
        String normalized = CustomerIdFormatter.normalizeCustomerId(rawCustId);
        if (normalized.isEmpty()) {
            return "Unassigned";
        }
        return "Customer ID " + normalized;
    }
}
