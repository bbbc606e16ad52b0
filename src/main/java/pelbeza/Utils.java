/*
 * Small numeric helpers for step sizes and scale factors, scaling a 2-D vector field so that its
 * longest vector has length 1, and copying a list in reverse order.
 */
package pelbeza;

import java.util.ArrayList;

public class Utils
{
    public static double getStep(double start, double end, int steps)
    {
        // A start of 0, an end of 10 and 4 steps give a step of 2.5.
        return (end - start) / steps;
    }

    /**
     * Rows and columns are both bounded by px[0].length, so both grids are treated as square.
     */
    public static double getMaxLengthVector(double[][] px, double[][] py)
    {
        double maxLength = 0, length;
        int size = px[0].length;

        for (int i = 0; i < size; i++)
        {
            for (int j = 0; j < size; j++)
            {
                length = Math.sqrt(px[i][j] * px[i][j] + py[i][j] * py[i][j]);

                if (length > maxLength)
                    maxLength = length;
            }
        }
        return maxLength;
    }

    public static void normalizeVectorField(double[][] px, double[][] py)
    {
        double maxLengthVector = getMaxLengthVector(px, py);
        int size = px[0].length;

        // An all-zero field is left unchanged, which also avoids dividing by zero.
        if (maxLengthVector == 0)
        {
            return;
        } else
        {
            for (int i = 0; i < size; i++)
            {
                for (int j = 0; j < size; j++)
                {
                    px[i][j] = px[i][j] / maxLengthVector;
                    py[i][j] = py[i][j] / maxLengthVector;
                }
            }
        }
    }

    public static double getScale(double length, int counts){
        // Gives counts per unit length: 100 counts over a length of 20 gives 5.
        return counts / length;
    }

    /**
     * Builds and returns a new list, leaving the input unchanged.
     */
    public static ArrayList reverseArrayList(ArrayList list)
    {
        ArrayList newList = new ArrayList();

        for (int i = list.size() - 1; i > -1; i--)
            newList.add(list.get(i));

        return newList;
    }
}
