/*
 * Singleton d_2 whose a method always throws the error that WorkUtils.newClassCastError builds
 * from primary. Its static block checks a nested single-entry map keyed by J0.e_2.class.
 */
package app.alarms;

import T0.d_2;
import work.WorkUtils;

public final class CountedErrorRethrower implements d_2 {
    public static final CountedErrorRethrower INSTANCE = new CountedErrorRethrower();

    static {
        Class<J0.e_2> annotationType = J0.e_2.class;
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(J0.e_2.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(annotationType, new J0.a_2(1)), 2)));
    }

    @Override
    public final void a(Object primary, Object secondary) {
        throw WorkUtils.newClassCastError(primary);
    }
}
