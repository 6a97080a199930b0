/*
 * Merges two lists into one, spreading the items of each list evenly through the result while
 * keeping each list's own order.
 */
package com.caltevik.mobile;

import java.util.ArrayList;
import java.util.List;

final class ListMix {
    private ListMix() {}

    static <T> ArrayList<T> weave(List<T> first, List<T> second) {
        int firstTotal = first.size();
        int secondTotal = second.size();
        ArrayList<T> out = new ArrayList<>(firstTotal + secondTotal);
        int firstAt = 0, secondAt = 0;
        while (firstAt < firstTotal || secondAt < secondTotal) {
            // Takes from second when first is further along proportionally, with ties going to
            // first. Sizes 4 and 2 give a0 b0 a1 a2 b1 a3. The long casts keep the cross products
            // from overflowing.
            boolean pickSecond = secondAt < secondTotal && (firstAt >= firstTotal
                    || (long) firstAt * secondTotal > (long) secondAt * firstTotal);
            if (pickSecond) out.add(second.get(secondAt++));
            else out.add(first.get(firstAt++));
        }
        return out;
    }
}
