// Stands in for javax.inject.Provider; resolve() builds what a Dagger factory gets from its inputs.
package di;

import java.util.ArrayList;
import java.util.List;

public interface ValueProvider {
    Object get();

    /** Each input that is itself a provider is asked for its value; other inputs are kept as they are. */
    static List<Object> resolve(Object... inputs) {
        List<Object> values = new ArrayList<>();
        for (Object input : inputs) {
            values.add(input instanceof ValueProvider ? ((ValueProvider) input).get() : input);
        }
        return values;
    }
}
