/*
 * Collects delay values in one static list and summarizes them into a single text line for
 * reporting. recordDelay appends a value; buildReport runs each statistic over the whole list and
 * concatenates the results with the raw list and two counters read from StylusLabeler and
 * TrackedTouch. Zero delays are kept in the list but skipped by the non-zero statistics.
 * Empty-input statistics mostly return -1 rather than throw. No method here removes samples, so
 * every report covers everything recorded so far.
 */
package unnamed;

import java.util.ArrayList;

public class DelayStats {
        /**
         * Raw list holding boxed Long values; each reader casts back with (long), which unboxes
         * and would throw on any other element type.
         */
        private static ArrayList delaySamples = new ArrayList();

        /**
         * Sample standard deviation over non-zero delays only, dividing by count minus one, e.g.
         * delays 0, 10, 20 with mean 15 give (25 + 25) / 1 = 50, sqrt about 7.07.
         */
        private static float standardDeviation(float mean) {

            float sd = 0;
            int size = 0;
            for (Object sample : delaySamples) {
                long delay = (long) sample;
                if (delay != 0) {
                    size ++;
                    sd += (float) Math.pow(delay - mean, 2);
                }
            }
            // Fewer than two non-zero delays leave the n - 1 divisor at zero or below, so -1 is
            // returned instead.
            if (size <= 1) return -1;

            sd = sd / (size - 1);
            sd = (float) Math.sqrt(sd);
            return sd;
        }

        /**
         * Counts samples above mean plus twice the given deviation, e.g. mean 20, sd 5 counts
         * delays over 30; zero samples are included in the scan.
         */
        private static int countBeyondSd(float mean, float sd) {
            int beyond = 0;
            float actualPadding = sd * 2;

            for (Object sample : delaySamples) {
                long delay = (long) sample;
                if (delay > mean + actualPadding) {
                    beyond ++;
                }
            }
            return beyond;
        }

        /**
         * Values are computed in order because the deviation needs the non-zero mean and the
         * outlier count needs both; since is just prepended and the line ends with a newline.
         */
        public static String buildReport(String since) {
            float averageDelayIncludingZeros = averageIncludingZero();
            float averageOfNonZeroDelays = averageNonZero();
            float delayPercent = percentNonZero();
            long delayMax = maxDelay();
            float meanStandardDev = standardDeviation(averageOfNonZeroDelays);
            int beyondTwoSd = countBeyondSd(averageOfNonZeroDelays, meanStandardDev);
            float delayPercentGreaterHunn = percentOver100();
            return since + " _______ strokes. cuttoff :" + StylusLabeler.timeoutMs + delaySamples.toString() + " strokes: " + delaySamples.size() + ". averagesIncludingZero: " + averageDelayIncludingZeros + ". averagesOfNonZero: " + averageOfNonZeroDelays + ". percentNonZero: " + delayPercent + " max delay " + delayMax  + " standard deviation: " + meanStandardDev + " count beyond 2 SD " + beyondTwoSd + ". % > 100: " + delayPercentGreaterHunn + " maxSize " + TrackedTouch.maxSize + "\n";
        }

        public static void recordDelay(long delay) {

            delaySamples.add(delay);
        }

        /**
         * Result is a fraction, not a percent: samples over 100 divided by positive samples, e.g.
         * 50, 150, 0 gives 1 / 2 = 0.5.
         */
        private static float percentOver100() {

            int nonZeros = 0;
            int over100 = 0;
            for (Object delaySample : delaySamples) {
                long delay = (long) delaySample;
                if (delay > 0) {
                    nonZeros++;
                }
                if (delay > 100) {
                    over100++;
                }
            }
            return  ((float) over100) / nonZeros;
        }

        private static long maxDelay() {
            // Starting at 0 means an empty list, or one with no positive delay, reports 0.
            long max = 0;
            for (Object sample : delaySamples) {
                long delay = (long) sample;

                if (delay > max) {
                    max = delay;
                }
            }
            return max;
        }

        private static float percentNonZero() {
            int total = 0;
            float nonZero = 0;
            for (Object delaySample : delaySamples) {
                total ++;
                long delay = (long) delaySample;
                // Any value other than zero counts here, including negatives, unlike
                // percentOver100 which counts only positive delays.
                if (delay != 0) {
                    nonZero += 1;
                }
            }
            // An empty list yields -1 rather than dividing zero by zero.
            if (total == 0) {
                return -1;
            }

            return nonZero / total;
        }

        private static float averageNonZero() {
            int nonZeroCount = 0;
            float nonZeroTotal = 0;
            for (Object delaySample : delaySamples) {
                long delay = (long) delaySample;
                if (delay != 0) {
                    nonZeroCount ++;
                    nonZeroTotal += (float) delay;
                }
            }

            // -1 marks "no non-zero delays", and is also the mean fed to standardDeviation and
            // countBeyondSd in that case.
            if (nonZeroCount == 0) {
                return -1;
            }

            return nonZeroTotal / nonZeroCount;
        }

        private static float averageIncludingZero() {
            int size = 0;
            float total = 0;
            for (Object delaySample : delaySamples) {
                size ++;
                long delay = (long) delaySample;
                total += (float) delay;
            }

            if (size == 0) {
                return -1;
            }

            return total / size;
        }
    }
