/*
 * Supplies the two-argument operations used when folding: a Long sum, a comma-separated string of
 * coroutine context elements, and the step that merges one element into a coroutine context. kind
 * picks the operation, and the casts mean each kind accepts only its own argument types.
 */
package app.bridge;

public final class FoldOp implements kotlin.jvm.functions.Function2 {
    public final int kind;

    public FoldOp(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                Long a = (Long) first;
                Long b = (Long) second;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(a, "a");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(b, "b");
                return Long.valueOf(a.longValue() + b.longValue());
            }
            case 1: {
                String acc = (String) first;
                kotlin.coroutines.CoroutineContext.Element element = (kotlin.coroutines.CoroutineContext.Element) second;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(acc, "acc");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(element, "element");
                // Starting from an empty string, folding elements Job and Name yields "Job" and
                // then "Job, Name".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            }
            default: {
                kotlin.coroutines.CoroutineContext context = (kotlin.coroutines.CoroutineContext) first;
                final kotlin.coroutines.CoroutineContext.Element element = (kotlin.coroutines.CoroutineContext.Element) second;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "acc");
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(element, "element");
                // Removing the element's key first means an element with the same key is replaced
                // rather than duplicated; if nothing else remains, the element alone is the
                // result.
                kotlin.coroutines.CoroutineContext remaining = context.minusKey(element.getKey());
                final kotlin.coroutines.EmptyCoroutineContext emptyContext = kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
                if (remaining == emptyContext) {
                    return element;
                }
                // The interceptor element is kept last in the combined context
                final kotlin.coroutines.ContinuationInterceptor.Key key = kotlin.coroutines.ContinuationInterceptor.Key;
                kotlin.coroutines.ContinuationInterceptor keyedElement = (kotlin.coroutines.ContinuationInterceptor) remaining.get(key);
                if (keyedElement == null) {
                    return new kotlin.coroutines.CombinedContext(remaining, element);
                }
                kotlin.coroutines.CoroutineContext rest = remaining.minusKey(key);
                // For remaining = (Job, Interceptor) and element Name, rest is Job and the result
                // is ((Job, Name), Interceptor).
                return rest == emptyContext ? new kotlin.coroutines.CombinedContext(element, keyedElement) : new kotlin.coroutines.CombinedContext(new kotlin.coroutines.CombinedContext(rest, element), keyedElement);
            }
        }
    }
}
