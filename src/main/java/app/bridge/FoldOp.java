package app.bridge;

/**
 * Two-argument fold steps selected by kind. Kind 0 adds two Longs. Kind 1 joins elements into a
 * comma-separated string. Any other kind merges an element into a context.
 */
public final class FoldOp implements E1.p_2 {
    public final int kind;

    public FoldOp(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object d(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                Long a = (Long) first;
                Long b = (Long) second;
                F1.h_2.e(a, "a");
                F1.h_2.e(b, "b");
                return Long.valueOf(a.longValue() + b.longValue());
            }
            case 1: {
                String acc = (String) first;
                w1.f_2 element = (w1.f_2) second;
                F1.h_2.e(acc, "acc");
                F1.h_2.e(element, "element");
                // The first element is used as is, so there is no leading separator: "" then x
                // gives "x", and then y gives "x, y".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            }
            default: {
                w1.h_2 context = (w1.h_2) first;
                final w1.f_2 element = (w1.f_2) second;
                F1.h_2.e(context, "acc");
                F1.h_2.e(element, "element");
                w1.h_2 remaining = context.d(element.getKey());
                final w1.i_2 emptyContext = w1.i_2.h;
                // The remainder is compared by identity with the shared emptyContext instance.
                // When it matches, the element is returned without wrapping.
                if (remaining == emptyContext) {
                    return element;
                }
                // The interceptor element is kept last in the combined context
                final w1.d_2 key = w1.d_2.h;
                w1.e_2 keyedElement = (w1.e_2) remaining.c(key);
                if (keyedElement == null) {
                    return new w1.b_2(remaining, element);
                }
                w1.h_2 rest = remaining.d(key);
                return rest == emptyContext ? new w1.b_2(element, keyedElement) : new w1.b_2(new w1.b_2(rest, element), keyedElement);
            }
        }
    }
}
