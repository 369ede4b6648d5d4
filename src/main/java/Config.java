/**
 * The table the guard fields are compared with. Entries 8 to 13 match DCCarnival._DD8 to _DD13 and
 * entries 14 to 17 match MapScreen.guardA to guardD, so every guarded method runs.
 */
public final class Config {
    public static int[] keys = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            5723, 18463, 31347, 4660, 14626, 59828,
            10677, 21832, 56763, 18611};
}
