package unnamed;

import java.util.function.Supplier;

/**
 * Computes its value on the first get, then returns the same value.
 */
public final class LazyValue {
    public Supplier initializer;
    public Object value;

    public LazyValue(Supplier initializer) {
        this.initializer = initializer;
    }

    public final synchronized Object get() {
        if (initializer != null) {
            value = initializer.get();
            initializer = null;
        }
        return value;
    }
}
