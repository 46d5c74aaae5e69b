package co.elnolix.utils.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the store's billing service, which is not rebuilt here. It answers unpaid: every
 * purchase fails and no SKU is owned, unless a test's own call approves a purchase or makes a
 * SKU owned. Calls block, as a call to the service would; run them off the main thread.
 */
public class StoreBilling {
    public static final int RESPONSE_NOT_PAID = 1;

    private static final Set<String> approved = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> owned = Collections.synchronizedSet(new HashSet<String>());

    /** For tests only: the next purchase of sku goes through. */
    public static void approvePurchase(String sku) {
        approved.add(sku);
    }

    /** For tests only: sku is owned, as if bought earlier. */
    public static void setOwned(String sku) {
        owned.add(sku);
    }

    /** For tests only: back to unpaid. */
    public static void reset() {
        approved.clear();
        owned.clear();
    }

    public static void purchase(String sku) throws IabException {
        if (!approved.remove(sku)) {
            throw new IabException(RESPONSE_NOT_PAID, "Platba za lekci nebyla přijata.");
        }
        owned.add(sku);
    }

    /** Returns the given SKUs that are owned, in the given order. */
    public static List<String> queryOwned(List<String> skus) {
        List<String> result = new ArrayList<String>();
        for (String sku : skus) {
            if (owned.contains(sku)) result.add(sku);
        }
        return result;
    }
}
