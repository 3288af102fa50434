/*
 * A lifecycle model subclass holding an IndexedArray of items plus a static VariantFactory built
 * with 13 and shared by all instances; its b override works directly on the array's size and
 * values fields.
 */
package app.state;

import androidx.lifecycle.D_2;

import arrays.IndexedArray;

import factory.VariantFactory;

public class RecyclableStateModel extends D_2 {
    public static final VariantFactory POOL = new VariantFactory(13);
    public final IndexedArray items = new IndexedArray();

    @Override
    public final void b() {
        IndexedArray array = this.items;
        int size = array.size;
        if (size > 0) {
            array.values[0].getClass();
            throw new ClassCastException();
        }
        Object[] values = array.values;
        for (int index = 0; index < size; index++) {
            values[index] = null;
        }
        // Setting size to zero after the loop makes the array report empty while values keeps its
        // length.
        array.size = 0;
    }
}
