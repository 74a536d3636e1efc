/*
 * Declares an empty final class with no fields or methods.
 */
package ibr.dev.proapps.utils;

public final class StringUtils$$ExternalSyntheticBackport0 {
}
