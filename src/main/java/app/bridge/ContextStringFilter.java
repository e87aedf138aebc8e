package app.bridge;

import android.content.Context;

import java.util.function.Predicate;

/**
 * Predicate that delegates to DayRecordStore.isDayDeleted with the stored context. test never reads variant.
 */
public final class ContextStringFilter implements Predicate<String> {
    public final int variant;
    public final Context context;

    public ContextStringFilter(Context context, int variant) {
        this.variant = variant;
        this.context = context;
    }

    @Override
    public boolean test(String s) {
        return DayRecordStore.isDayDeleted(context, s);
    }
}
