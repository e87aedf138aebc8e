/*
 * Static helpers for work settings: name lookups for network-type and work-state codes, one-entry
 * map and holder builders, null-parameter and cast error helpers, and small hash and label
 * builders. None of them keeps state between calls.
 */
package work;

import support.FlagHolder;

import settings.Settings;

import common.ConfigBuilder;

import app.alarms.ChainWrapper;

import com.google.android.gms.internal.mlkit_vision_text_bundled_common.i5;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import checks.NullChecks;

public abstract class WorkUtils {
    /**
     * True for codes 3, 4 and 6, which networkTypeName maps to UNMETERED, NOT_ROAMING and
     * TEMPORARILY_UNMETERED; code 5, METERED, gives false.
     */
    public static final boolean isUnmeteredConstraint(int networkType) {
        return networkType == 3 || networkType == 4 || networkType == 6;
    }

    /**
     * Copies before wrapping, so later changes to source do not show in the returned map.
     */
    public static Map copyAsUnmodifiable(HashMap source) {
        return Collections.unmodifiableMap(new HashMap(source));
    }

    public static FlagHolder newFrozenFlagHolder(HashMap map, int bit) {
        Collections.unmodifiableMap(new HashMap(map));
        return new FlagHolder(bit);
    }

    /**
     * Returns a plain mutable HashMap with one entry; nothing here freezes it.
     */
    public static HashMap singletonFrozenMap(Class key, FlagHolder value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    public static HashMap singletonMapOf(Class key, ChainWrapper value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    public static ChainWrapper newFrozenMapHolder(HashMap map, int bit) {
        Collections.unmodifiableMap(new HashMap(map));
        return new ChainWrapper(bit);
    }

    /**
     * Adds one FlagHolder for number to whatever the builder already holds, then builds.
     */
    public static Settings configureBuilder(int number, ConfigBuilder builder) {
        builder.add(new FlagHolder(number));
        return builder.build();
    }

    /**
     * Throws only when the first argument is 0, and any other value returns normally. The stack
     * trace is trimmed through NullChecks using its own class name.
     */
    public static void throwNullParameter(int ignored, String paramName) {
        if (ignored == 0) {
            NullPointerException npe = new NullPointerException(NullChecks.parameterMessage(paramName));
            NullChecks.trimStackTrace(npe, NullChecks.class.getName());
            throw npe;
        }
    }

    /**
     * Null passes, and any non-null value throws ClassCastException.
     */
    public static void throwIfNonNull(Object value) {
        if (value != null) {
            throw new ClassCastException();
        }
    }

    public static void verifyUnmodifiableCopy(HashMap source) {
        Collections.unmodifiableMap(new HashMap(source));
    }

    /**
     * Returns the exception rather than throwing it; a null value makes getClass() throw
     * NullPointerException first.
     */
    public static ClassCastException newClassCastError(Object value) {
        value.getClass();
        return new ClassCastException();
    }

    /**
     * Only a goes through i5.b, and the sum wraps on int overflow like any int addition.
     */
    public static int hashCombine3(int a, int b, int c) {
        return i5.b(a) + b + c;
    }

    public static int hashCombine4(int a, int b, int c, int d) {
        return i5.b(a) + b + c + d;
    }

    /**
     * The order is members, index, delegateToEnclosingMethod, n, so buildLabel(1, 2, "a", "b")
     * gives "a1b2".
     */
    public static String buildLabel(int index, int n, String members, String delegateToEnclosingMethod) {
        return new StringBuilder(members).append(index).append(delegateToEnclosingMethod).append(n).toString();
    }

    public static String buildSuffixedLabel(int index, String members) {
        return new StringBuilder(members).append(index).toString();
    }

    /**
     * Codes outside 1 to 6, including 0, return the text "null", not a null reference.
     */
    public static String networkTypeName(int n) {
        switch (n) {
            case 1: return "NOT_REQUIRED";
            case 2: return "CONNECTED";
            case 3: return "UNMETERED";
            case 4: return "NOT_ROAMING";
            case 5: return "METERED";
            case 6: return "TEMPORARILY_UNMETERED";
            default: return "null";
        }
    }

    /**
     * Work states follow the same pattern, with codes outside 1 to 6 giving the text "null".
     */
    public static String workStateName(int n) {
        switch (n) {
            case 1: return "ENQUEUED";
            case 2: return "RUNNING";
            case 3: return "SUCCEEDED";
            case 4: return "FAILED";
            case 5: return "BLOCKED";
            case 6: return "CANCELLED";
            default: return "null";
        }
    }
}
