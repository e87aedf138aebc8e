/*
 * Pure static rules that turn GPS distances, accuracies and durations into validity checks and
 * activity labels. isValidFix and isValidAccuracy screen the inputs. adjustDistance,
 * isWithinAccuracy, isReliableAccuracy and isMovingAtSpeed compare a distance with thresholds
 * scaled by accuracy. classifyActivity labels a segment, refineActivity promotes it to "walking"
 * once the accumulated walk distance reaches 500, and estimateWalkDistance grows or resets that
 * accumulated value. No state is shared between calls.
 */
package app.alarms;

import java.util.concurrent.TimeUnit;

public abstract class ActivityClassifier {
    /**
     * Latitude must be within ±90, longitude within ±180, accuracy within 0–150 and j within
     * 0–120000, all bounds inclusive; any NaN or infinity fails.
     */
    public static boolean isValidFix(double latitude, double longitude, float accuracy, long j) {
        return Double.isFinite(latitude) && Double.isFinite(longitude) && Math.abs(latitude) <= 90.0d && Math.abs(longitude) <= 180.0d && Float.isFinite(accuracy) && accuracy >= 0.0f && accuracy <= 150.0f && j >= 0 && j <= 120000;
    }

    /**
     * Stricter than the 150 limit in isValidFix, so a fix can be valid while its accuracy still
     * fails here.
     */
    public static boolean isValidAccuracy(float accuracy) {
        return Float.isFinite(accuracy) && accuracy >= 0.0f && accuracy <= 80.0f;
    }

    /**
     * Subtracts the accuracy, capped at 80, and floors the result at 0, so distance 100 with
     * accuracy 120 gives 20. A bad distance gives infinity, which fails every later upper bound.
     */
    public static double adjustDistance(double distance, float accuracy) {
        if (!Double.isFinite(distance) || distance < 0.0d) {
            return Double.POSITIVE_INFINITY;
        }
        double allowance = 0.0d;
        if (Float.isFinite(accuracy) && accuracy > 0.0f) {
            allowance = Math.min(80.0f, accuracy);
        }
        return Math.max(0.0d, distance - allowance);
    }

    /**
     * The bound is twice the larger accuracy plus 10, clamped to 35–90: accuracies 20 and 5 give
     * 50, and 50 gives 90.
     */
    public static boolean isWithinAccuracy(double distance, float accuracy, float otherAccuracy) {
        return Double.isFinite(distance) && distance >= 0.0d && distance <= ((double) Math.max(35.0f, Math.min(90.0f, (Math.max(0.0f, Math.max(accuracy, otherAccuracy)) * 2.0f) + 10.0f)));
    }

    public static boolean isReliableAccuracy(double distance, float accuracy, float otherAccuracy) {
        // Requires a distance of at least 0.75 times the larger accuracy, clamped to 15–55;
        // accuracy 40 gives 30.
        return Double.isFinite(distance) && distance >= 0.0d && isValidAccuracy(accuracy) && isValidAccuracy(otherAccuracy) && distance >= Math.max(15.0d, Math.min(55.0d, Math.max(0.0f, Math.max(accuracy, otherAccuracy)) * 0.75d));
    }

    /**
     * With accuracies 10 and 15 and minDistance 0 the threshold is max(20, 35) = 35, so a distance
     * of 30 is not moving.
     */
    public static boolean isMovingAtSpeed(double distance, float accuracy, float otherAccuracy, double minDistance) {
        if (!Double.isFinite(distance) || distance < 0.0d || !isValidAccuracy(accuracy) || !isValidAccuracy(otherAccuracy)) {
            return false;
        }
        // The threshold is the largest of 20, minDistance, and 10 plus both accuracies.
        return distance >= Math.max(Math.max(20.0d, minDistance), Math.max(0.0d, 10.0d) + (Math.max(0.0d, (double) otherAccuracy) + Math.max(0.0d, (double) accuracy)));
    }

    public static String classifyActivity(double distance, long durationMs) {
        if (!Double.isFinite(distance) || distance < 0.0d || durationMs <= 0) {
            return "unknown";
        }
        // Here durationMs is milliseconds and distance is meters: 1000 m over 600000 ms is 6 km/h,
        // which makes a walk candidate.
        double hours = durationMs / 3.6E06;
        double speedKmh = 0.0d;
        if (hours > 0.0d) {
            speedKmh = distance / 1000.0d / hours;
        }
        // Any distance up to 80 is "still", however fast it was covered.
        if (distance <= 80.0d) {
            return "still";
        }
        boolean walkingSpeed = speedKmh >= 0.8d && speedKmh <= 9.5d;
        if (walkingSpeed && distance >= 35.0d) {
            return "walk_candidate";
        }
        // Outside walking speed, 80–120 m stays "still" and beyond that is "moving": 500 m in
        // 60000 ms is 30 km/h, giving "moving".
        return (walkingSpeed || distance < 120.0d) ? "still" : "moving";
    }

    /**
     * Any other label, or a total under 500, passes through unchanged.
     */
    public static String refineActivity(String activity, double walkChain) {
        return (("walk_candidate".equals(activity) || "walking".equals(activity)) && walkChain >= 500.0d) ? "walking" : activity;
    }

    /**
     * Walking labels add step to the total. "still" keeps the total only while step is at most
     * 120, and every other case resets it to 0. Negative inputs count as 0.
     */
    public static double estimateWalkDistance(String activity, double walkChain, double step) {
        if (!"walk_candidate".equals(activity) && !"walking".equals(activity)) {
            return ("still".equals(activity) && step <= 120.0d) ? Math.max(0.0d, walkChain) : 0.0d;
        }
        return Math.max(0.0d, walkChain) + Math.max(0.0d, step);
    }

    /**
     * Five minutes, which is 300000 ms.
     */
    public static long getWindowMillis() {
        return TimeUnit.MINUTES.toMillis(5L);
    }
}
