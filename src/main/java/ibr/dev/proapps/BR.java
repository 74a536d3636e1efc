/*
 * Holds a single constant, _all, with the value zero.
 */
package ibr.dev.proapps;

public class BR {
    public static final int _all = 0;
}
