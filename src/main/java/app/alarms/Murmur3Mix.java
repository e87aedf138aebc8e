/*
 * Scrambles one 32-bit block the way MurmurHash3 does: multiply, rotate left by 15, multiply
 * again.
 */
package app.alarms;

public abstract class Murmur3Mix {
    public static int mixK1(int i) {
        return (Integer.rotateLeft((int) (((long) i) * -862048943), 15) * 461845907);
    }
}
