// 8.8 fixed point helpers: 256 = 1.0; angles are degrees in 8.8 (90 << 8 = 90 degrees).
public final class MathUtil {

    // atan(i / 32) in degrees 8.8, i = 0..32
    private static final int[] ATAN_TABLE = {
        0, 458, 916, 1371, 1824, 2273, 2719, 3159, 3593, 4021, 4443, 4856, 5262, 5660, 6049, 6429,
        6801, 7163, 7516, 7859, 8193, 8518, 8834, 9141, 9439, 9728, 10008, 10280, 10544, 10799, 11047, 11287,
        11520
    };

    public static int sin(int angle) {
        // floor(v + 0.5) rounds to the nearest 8.8 value. sin(30 << 8) gives 128, which is 0.5.
        return (int) Math.floor(Math.sin(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }

    public static int cos(int angle) {
        return (int) Math.floor(Math.cos(Math.toRadians(angle / 256.0)) * 256 + 0.5);
    }

    // degrees 8.8 in -180..180, like Math.atan2(y, x)
    public static int atan2(int y, int x) {
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // The smaller magnitude is always the numerator, so the table argument stays in 0..1.
        // Above 45° the result is 90° minus the complement.
        int angle = ax >= ay ? atan(ay, ax) : (90 << 8) - atan(ax, ay);
        if (x < 0) {
            // Mirrors into the left half-plane, and y then sets the sign. atan2(-1, -1) goes 45° →
            // 135° → -135°, which is -34560.
            angle = (180 << 8) - angle;
        }
        return y < 0 ? -angle : angle;
    }

    // atan(num / den) for 0 <= num <= den, den > 0, by linear interpolation in ATAN_TABLE
    private static int atan(long num, long den) {
        // The ratio is scaled by 32 × 256. The high bits pick the table entry and the low 8 bits
        // interpolate, and i reaches 32 only when num equals den.
        int t = (int) ((num << 13) / den);
        int i = t >> 8;
        if (i == 32) {
            return ATAN_TABLE[32];
        }
        return ATAN_TABLE[i] + ((ATAN_TABLE[i + 1] - ATAN_TABLE[i]) * (t & 255) >> 8);
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 8);
    }

    public static int div(int a, int b) {
        // Shifting in a long keeps a << 8 from overflowing for large a.
        return (int) (((long) a << 8) / b);
    }

    public static int sqrt(int fixed) {
        // sqrt(f × 256) equals sqrt(f / 256) × 256. 1024 (4.0) gives 512 (2.0).
        return (int) Math.sqrt(fixed * 256.0);
    }

    public static int toInt(int f) {
        return f >> 8;
    }

    public static int toFixed(int i) {
        return i << 8;
    }

    public static int fromDecimal(int whole, int thousandths) {
        // 1 and 500 give 256 + 128 = 384, which is 1.5.
        return (whole << 8) + thousandths * 256 / 1000;
    }
}
