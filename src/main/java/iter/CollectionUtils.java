package iter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Static list helpers; CollectionBase supplies the shared default instance.
 */
public abstract class CollectionUtils extends CollectionBase {
    public static List toList(Iterable data) {
        ArrayList list = new ArrayList();
        Iterator iterator = data.iterator();
        while (iterator.hasNext()) list.add(iterator.next());
        int size = list.size();
        // Empty input returns the shared empty list and one element a singleton list, so
        // only lists of two or more are the fresh ArrayList.
        if (size != 0) return size != 1 ? list : Collections.singletonList(list.get(0));
        return Collections.emptyList();
    }
}
