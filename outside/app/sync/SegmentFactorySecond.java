/*
 * Singleton with the same behaviour as SegmentFactoryFirst: d creates a SemaphoreSegment for the
 * given id and previous segment with a pointer count of 0.
 */
package app.sync;

import E1.p_2;

import F1.g;

public final class SegmentFactorySecond extends g implements p_2 {
    /**
     * Arity 2 matches the two arguments that d takes.
     */
    public static final SegmentFactorySecond createSegmentRef = new SegmentFactorySecond(2, SemaphoreConstants.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

   @Override
   public final Object d(Object obj, Object obj2) {
      long longValue = ((Number) obj).longValue();
      SemaphoreSegment semaphoreSegment = (SemaphoreSegment) obj2;
      int maxSpinCycles = SemaphoreConstants.MAX_SPIN_CYCLES;
      return new SemaphoreSegment(longValue, semaphoreSegment, 0);
   }

   public SegmentFactorySecond(int arity, Class owner, String name, String signature, int flags) {
      super(arity, owner, name, signature, flags);
   }
}
