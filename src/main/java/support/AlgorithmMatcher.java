/*
 * Static mapping functions with no state. matchAlgorithm is the only one that decides anything;
 * the three others return their algorithm argument.
 */
package support;

import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;

/**
 * Picks the body-data algorithm for a user's shape and goal: 0 leaves it to the device's default,
 * -1 means no algorithm fits.
 */
public class AlgorithmMatcher {

    public static int matchAlgorithm(UserShape shape, UserGoal goal) {
        // Only the pair NONE/NONE gives 0. Any chosen shape or goal, for example a shape together
        // with GOAL_NONE, gives -1.
        return shape == UserShape.SHAPE_NONE && goal == UserGoal.GOAL_NONE ? 0 : -1;
    }

    /**
     * The algorithm as a WSP or user scale takes it. The athlete type goes to the scale on its own
     * (as the user's sport level), so the algorithm is passed on unchanged.
     */
    public static int toWspAlgorithm(int athleteType, int algorithm) {
        return algorithm;
    }

    /**
     * Both aliases delegate to toWspAlgorithm, so all three ignore athleteType.
     */
    public static int adjustForAthlete(int athleteType, int algorithm) {
        return toWspAlgorithm(athleteType, algorithm);
    }

    public static int toUserScaleAlgorithm(int athleteType, int algorithm) {
        return toWspAlgorithm(athleteType, algorithm);
    }
}
