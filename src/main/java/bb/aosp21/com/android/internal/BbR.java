package bb.aosp21.com.android.internal;

/**
 * Class for accessing associated resources.
 */
public final class  BbR {
    /**
     * These are compile-time constants that callers inline, so changing one requires recompiling
     * them.
     */
    public static final class  bool {
        public static final int config_built_in_sip_phone = 17956935;
    }
}
