/**
 * Exposes one shared 41-entry int array, with values from 0 to 4, read by index 0 to 40.
 */
public final class LevelTable {
    public static final int[] table = {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 4, 0, 0, 0, 4, 0, 0, 0, 1, 0,
            0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 2, 0, 0, 1, 0, 0, 2, 3};
}
