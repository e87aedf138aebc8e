/*
 * Singleton d_2 whose a always throws WorkUtils.newClassCastError(t) and ignores u. When the class
 * loads, it passes verifyUnmodifiableCopy a six-level nested singleton map keyed by e_2.class at
 * every level, with a_2(1) innermost and frozen holders counted 2 through 6 from the inside out.
 */
package app.alarms;

import J0.a_2;
import J0.e_2;
import T0.d_2;
import work.WorkUtils;

public final class ThrowingStubH implements d_2 {
  public static final ThrowingStubH INSTANCE = new ThrowingStubH();

  static {
    WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(e_2.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(e_2.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(e_2.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(e_2.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(e_2.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(e_2.class, new a_2(1)), 2)), 3)), 4)), 5)), 6)));
  }

  @Override
  public final void a(final Object t, final Object u) {
    throw WorkUtils.newClassCastError(t);
  }
}
