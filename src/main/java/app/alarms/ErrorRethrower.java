/*
 * Singleton d_2 whose a method always throws WorkUtils.newClassCastError(primary). Loading the
 * class checks one flat single-entry map.
 */
package app.alarms;

import T0.d_2;
import work.WorkUtils;

public final class ErrorRethrower implements d_2 {
    public static final ErrorRethrower INSTANCE = new ErrorRethrower();

    static {
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(J0.e_2.class, new J0.a_2(1)));
    }

    @Override
    public final void a(Object primary, Object secondary) {
        throw WorkUtils.newClassCastError(primary);
    }
}
