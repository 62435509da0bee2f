package fm;

import java.util.Random;

/**
 * A source of random numbers.
 */
public class Randomizer {
    private Random random = new Random();

    /**
     * A value from minValue up to, not including, maxValue.
     */
    public int next(int minValue, int maxValue) {
        return minValue + random.nextInt(maxValue - minValue);
    }
}
