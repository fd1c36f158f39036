/*
 * Produces pseudo-random ints from a 48-bit linear congruential state, which each next call
 * advances.
 */
package unnamed;

/**
 * @功能描述 该类最好算是jdk 中Random的翻版
 */
public class SeededRandom {



    private static final long ADDEND = 0xBL;
    private static final long MASK = (1L << 48) - 1;
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private long seed;

    public SeededRandom() {
        this(System.currentTimeMillis());
    }

    public SeededRandom(long seed) {
        setSeed(seed); 
    }

    /*
     *设置随机数种子
     */
    public synchronized void setSeed(long seed) {
        // The same seed always yields the same sequence; the XOR scrambles the seed and the mask
        // keeps 48 bits.
        this.seed = (seed ^ MULTIPLIER) & MASK;
    }

    /*
     *返回seed的整数bit
     */
    public synchronized int next(int bits) {
        long nextseed;
        nextseed = (seed * MULTIPLIER + ADDEND) & MASK;
        seed = nextseed;
        // Returns the top bits of the new state; for example, next(31) shifts right by 17.
        return (int) (nextseed >>> (48 - bits));
    }


    /**
     * 返回32位随机整数
     */
    public int nextInt() {
        return next(32);
    }

    /**
     * 返回[0, n)之间的随机整数
     */
    public int nextInt(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }

        if ((n & -n) == n) { // i.e., n is a power of 2
            // Scales 31 random bits into [0, n) by keeping their high bits; for n = 8 this keeps
            // the top 3 bits.
            return (int) ((n * (long) next(31)) >> 31);
        }

        int bits, val;
        do {
            bits = next(31);
            val = bits % n;
        } while (bits - val + (n - 1) < 0);
        return val;
    }
}
