package beldetia.common.util;

/** Array helpers. */
public class ArrayTools {
    private ArrayTools() {
    }

    /**
     * Sorts keys in descending order in place and applies the same permutation to rows.
     * The sort is stable: rows with equal keys keep their order.
     */
    public static void sortDescending(int[] keys, int[][] rows) {
        for (int i = 1; i < keys.length; i++) {
            int k = keys[i];
            int[] r = rows[i];
            int j = i - 1;
            // The strict < never moves a row past another row with an equal key, which keeps the
            // sort stable. rows must have at least keys.length entries.
            while (j >= 0 && keys[j] < k) {
                keys[j + 1] = keys[j];
                rows[j + 1] = rows[j];
                j--;
            }
            keys[j + 1] = k;
            rows[j + 1] = r;
        }
    }
}
