/*
 * Function-reference singleton whose d builds a fresh SemaphoreSegment from an id and its
 * predecessor, always with zero pointers.
 */
package app.sync;

import E1.p_2;

import F1.g;

public final class SegmentFactoryFirst extends g implements p_2 {
    public static final SegmentFactoryFirst createSegmentRef = new SegmentFactoryFirst(2, SemaphoreConstants.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

   @Override
   public final Object d(Object obj, Object obj2) {
      // The id arrives boxed as any Number and is unboxed to long; a non-null second argument of
      // another type throws ClassCastException.
      long longValue = ((Number) obj).longValue();
      SemaphoreSegment semaphoreSegment = (SemaphoreSegment) obj2;
      int maxSpinCycles = SemaphoreConstants.MAX_SPIN_CYCLES;
      return new SemaphoreSegment(longValue, semaphoreSegment, 0);
   }

   public SegmentFactoryFirst(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }
}
