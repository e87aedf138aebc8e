// Stands in for the Kotlin (T) -> R lambda that TransformingSequence applies to each element.
package iteration;

import checks.Transform;

public interface ElementMapper extends Transform {
    Object apply(Object element);
}
