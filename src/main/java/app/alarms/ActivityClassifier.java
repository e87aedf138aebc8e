package app.alarms;

import java.util.concurrent.TimeUnit;

public abstract class ActivityClassifier {
    /**
     * Requires latitude within ±90, longitude within ±180, accuracy 0–150 and j 0–120000; NaN or
     * infinity fails.
     */
    public static boolean isValidFix(double d, double d2, float f, long j) {
        return Double.isFinite(d) && Double.isFinite(d2) && Math.abs(d) <= 90.0d && Math.abs(d2) <= 180.0d && Float.isFinite(f) && f >= 0.0f && f <= 150.0f && j >= 0 && j <= 120000;
    }

    public static boolean isValidAccuracy(float f) {
        return Float.isFinite(f) && f >= 0.0f && f <= 80.0f;
    }

    /**
     * Shrinks the distance by the accuracy capped at 80, so 100 with accuracy 120 gives 20. An
     * invalid distance gives infinity.
     */
    public static double adjustDistance(double d, float f) {
        if (!Double.isFinite(d) || d < 0.0d) {
            return Double.POSITIVE_INFINITY;
        }
        double d2 = 0.0d;
        if (Float.isFinite(f) && f > 0.0f) {
            d2 = Math.min(80.0f, f);
        }
        return Math.max(0.0d, d - d2);
    }

    public static boolean isWithinAccuracy(double d, float f, float f2) {
        // The limit is twice the larger accuracy plus 10, clamped to 35–90; accuracy 20 gives 50.
        return Double.isFinite(d) && d >= 0.0d && d <= ((double) Math.max(35.0f, Math.min(90.0f, (Math.max(0.0f, Math.max(f, f2)) * 2.0f) + 10.0f)));
    }

    public static boolean isReliableAccuracy(double d, float f, float f2) {
        // Requires d of at least 0.75 times the larger accuracy, clamped to 15–55; accuracy 40
        // gives 30.
        return Double.isFinite(d) && d >= 0.0d && isValidAccuracy(f) && isValidAccuracy(f2) && d >= Math.max(15.0d, Math.min(55.0d, Math.max(0.0f, Math.max(f, f2)) * 0.75d));
    }

    public static boolean isMovingAtSpeed(double d, float f, float f2, double d2) {
        if (!Double.isFinite(d) || d < 0.0d || !isValidAccuracy(f) || !isValidAccuracy(f2)) {
            return false;
        }
        // The threshold is the largest of 20, d2, and 10 plus both accuracies.
        return d >= Math.max(Math.max(20.0d, d2), Math.max(0.0d, 10.0d) + (Math.max(0.0d, (double) f2) + Math.max(0.0d, (double) f)));
    }

    public static String classifyActivity(double d, long j) {
        if (!Double.isFinite(d) || d < 0.0d || j <= 0) {
            return "unknown";
        }
        // Here j is milliseconds and d is meters: 1000 m over 600000 ms is 6 km/h, which makes a
        // walk candidate.
        double hours = j / 3.6E06;
        double speedKmh = 0.0d;
        if (hours > 0.0d) {
            speedKmh = d / 1000.0d / hours;
        }
        if (d <= 80.0d) {
            return "still";
        }
        boolean z = speedKmh >= 0.8d && speedKmh <= 9.5d;
        if (z && d >= 35.0d) {
            return "walk_candidate";
        }
        // Outside the walking speed band, only distances of 120 or more count as moving.
        return (z || d < 120.0d) ? "still" : "moving";
    }

    public static String refineActivity(String str, double d) {
        return (("walk_candidate".equals(str) || "walking".equals(str)) && d >= 500.0d) ? "walking" : str;
    }

    public static double estimateWalkDistance(String str, double d, double d2) {
        if (!"walk_candidate".equals(str) && !"walking".equals(str)) {
            return ("still".equals(str) && d2 <= 120.0d) ? Math.max(0.0d, d) : 0.0d;
        }
        return Math.max(0.0d, d) + Math.max(0.0d, d2);
    }

    public static long getWindowMillis() {
        return TimeUnit.MINUTES.toMillis(5L);
    }
}
