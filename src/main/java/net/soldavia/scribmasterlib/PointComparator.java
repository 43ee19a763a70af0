/*
 * Orders FillPoint values by line number and then by y. On even lines larger y comes first, and on
 * odd lines smaller y comes first; the descending flag negates every result.
 */
package net.soldavia.scribmasterlib;

import java.util.Comparator;

public class PointComparator implements Comparator<FillPoint> {

    protected int factor = 1;

    public PointComparator(boolean ascending) {
        if (!ascending)
            factor = -1;
    }

    @Override
    public int compare(FillPoint lhs, FillPoint rhs) {
        int result = -1;
        if (lhs.line < rhs.line)
            result = -1;
        else if (lhs.line > rhs.line)
            result = 1;
        else {
            if (lhs.line % 2 == 0)
                result = -1;
            else
                result = 1;
            if (lhs.y < rhs.y)
                result = -1 * result;
            else if (lhs.y > rhs.y)
                result = 1 * result;
            else
                result = 0;
        }
        return factor * result;
    }
}
