/**
 * Stand-in for the operator's billing service (the charge on the phone's bill for an item a scene
 * offers for 2 yuan), which is not rebuilt. It charges nothing and always answers unpaid; only
 * test code sets paid, through reflection.
 */
public final class Billing {
    private static boolean paid;

    private Billing() {
    }

    /** Asks for the purchase; the answer is whether it was paid. */
    static boolean request() {
        return paid;
    }
}
