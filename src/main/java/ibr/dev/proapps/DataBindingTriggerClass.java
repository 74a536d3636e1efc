/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package ibr.dev.proapps;

public class DataBindingTriggerClass {
}
