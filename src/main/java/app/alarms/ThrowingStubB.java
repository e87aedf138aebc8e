/*
 * Singleton d_2 whose a always throws WorkUtils.newClassCastError(t) and ignores u; class loading
 * passes verifyUnmodifiableCopy a two-level singleton map keyed by e_2.class.
 */
package app.alarms;

import J0.a_2;
import J0.e_2;
import T0.d_2;
import work.WorkUtils;

public final class ThrowingStubB implements d_2 {
  public static final ThrowingStubB INSTANCE = new ThrowingStubB();

  static {
    WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(e_2.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(e_2.class, new a_2(1)), 2)));
  }

  @Override
  public final void a(final Object t, final Object u) {
    throw WorkUtils.newClassCastError(t);
  }
}
