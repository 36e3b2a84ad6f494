/*
 * Samples cubic Bezier segments of a stroke into CurvePoint entries in the inherited samples list.
 * x, y and the two extra channels z and w are all interpolated with the same parameter. The number
 * of samples grows with the distance between the two inner control points times a factor looked up
 * from the z value, and hand input gets denser sampling. Points that shouldSkip rejects are
 * dropped and counted, so the index passed to it tracks only accepted points.
 */
package com.samsung.sdraw;

final class CharMatcher extends GwtCompatible {
    // Sampling factors per unit of distance, indexed by twice the point size
    private static float[] sampleFactors = new float[]{1f, 1f, 0.5f, 0.5f, 0.7f, 0.45f, 0.4f, 0.4f, 0.4f, 0.38f, 0.38f, 0.37f, 0.35f, 0.35f, 0.34f, 0.32f, 0.32f, 0.3f, 0.3f, 0.3f, 0.29f, 0.29f, 0.29f, 0.29f, 0.29f, 0.27f, 0.27f, 0.27f, 0.27f, 0.27f, 0.27f, 0.27f, 0.26f, 0.26f, 0.25f, 0.25f, 0.25f, 0.24f, 0.24f, 0.24f, 0.24f, 0.24f, 0.24f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.22f, 0.22f, 0.21f, 0.21f, 0.21f, 0.21f, 0.21f, 0.2f, 0.2f, 0.2f, 0.2f, 0.19f, 0.19f, 0.18f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.16f, 0.16f, 0.26f, 0.26f, 0.26f, 0.26f, 0.25f, 0.25f, 0.24f, 0.24f, 0.24f, 0.24f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f};
    /**
     * Used only by addSmoothCurvePoints, but its index is clamped against the length of
     * sampleFactors, so this table must be at least as long.
     */
    private static float[] smoothSampleFactors = new float[]{0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.3f, 0.28f, 0.28f, 0.27f, 0.25f, 0.25f, 0.24f, 0.32f, 0.32f, 0.3f, 0.3f, 0.3f, 0.29f, 0.29f, 0.29f, 0.29f, 0.29f, 0.27f, 0.27f, 0.27f, 0.27f, 0.27f, 0.27f, 0.27f, 0.26f, 0.26f, 0.25f, 0.25f, 0.25f, 0.24f, 0.24f, 0.24f, 0.24f, 0.24f, 0.24f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.22f, 0.22f, 0.21f, 0.21f, 0.21f, 0.21f, 0.21f, 0.2f, 0.2f, 0.2f, 0.2f, 0.19f, 0.19f, 0.18f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.16f, 0.16f, 0.16f, 0.16f, 0.16f, 0.16f, 0.15f, 0.15f, 0.14f, 0.14f, 0.14f, 0.14f, 0.14f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f};

    public CharMatcher() {
        super();
    }

    // Samples the cubic curve and adds every point that is not skipped as too close to the previous one
    @Override
    protected final void addCurvePoints(float x0, float y0, float z0, float w0, float x1, float y1, float z1, float w1, float x2, float y2, float z2, float w2, float x3, float y3, float z3, float w3) {
        // The count is derived from the inner control points (x1,y1,z1) and (x2,y2,z2), not from
        // the endpoints.
        int count = this.getSegmentCount(x1, y1, z1, x2, y2, z2);
        int i = 1;
        int skipped = 0;
        while(i <= count) {
            // t starts at 1/count, so the segment's start point (t=0) is never emitted here, while
            // the end point (t=1) is, unless it is skipped.
            float t = ((float)i) / ((float)count);
            float x = GwtCompatible.bezierPoint(t, x0, x1, x2, x3);
            float y = GwtCompatible.bezierPoint(t, y0, y1, y2, y3);
            float z = GwtCompatible.bezierPoint(t, z0, z1, z2, z3);
            float w = GwtCompatible.bezierPoint(t, w0, w1, w2, w3);
            // i - skipped equals the number of points accepted so far in this segment plus one.
            if(!GwtCompatible.shouldSkip(this.samples, i - skipped, x, y)) {
                CurvePoint point = new CurvePoint(x, y, z);
                point.z = z;
                point.w = w;
                this.samples.add(point);
            }
            else {
                ++skipped;
            }

            ++i;
        }
    }

    @Override
    protected final void addSmoothCurvePoints(float x0, float y0, float z0, float w0, float x1, float y1, float z1, float w1, float x2, float y2, float z2, float w2, float x3, float y3, float z3, float w3) {
        float dx = Math.abs(x2 - x1);
        float dy = Math.abs(y2 - y1);
        // Example: z2 = 3.4 gives floor(6.8) = 6, so index 6 and factor smoothSampleFactors[5] =
        // 0.3. A z2 below 0.5 floors to 0 and is clamped up to index 1.
        int index = Math.min(Math.max(1, ((int)Math.floor(((double)(2f * z2))))), sampleFactors.length);
        float factor = smoothSampleFactors[index - 1];
        // Example: a gap of 100 units at factor 0.3 gives 30 samples; very short gaps still get 2.
        int count = (int)Math.max(2.0, Math.sqrt(dx * dx + dy * dy) * factor);
        // Hand input always gets at least 30 samples
        if(this.sprite.getInputMethod() == StrokeSprite.InputMethod.Hand && count < 30) {
            count = 30;
        }

        int i = 1;
        int skipped = 0;
        while(i <= count) {
            float t = ((float)i) / ((float)count);
            float x = GwtCompatible.bezierPoint(t, x0, x1, x2, x3);
            float y = GwtCompatible.bezierPoint(t, y0, y1, y2, y3);
            float z = GwtCompatible.bezierPoint(t, z0, z1, z2, z3);
            float w = GwtCompatible.bezierPoint(t, w0, w1, w2, w3);
            if(!GwtCompatible.shouldSkip(this.samples, i - skipped, x, y)) {
                CurvePoint point = new CurvePoint(x, y, z);
                point.z = z;
                point.w = w;
                this.samples.add(point);
            }
            else {
                ++skipped;
            }

            ++i;
        }
    }

    @Override
    protected final int getSegmentCount(float x0, float y0, float z0, float x1, float y1, float z1) {
        float dx = Math.abs(x1 - x0);
        float dy = Math.abs(y1 - y0);
        // Example: z1 = 2.0 gives floor(4.0) = 4, so factor sampleFactors[3] = 0.5. z1 = 0.2 gives
        // floor(0.4) = 0, clamped to index 1.
        int index = Math.min(Math.max(1, ((int)Math.floor(((double)(2f * z1))))), CharMatcher.sampleFactors.length);
        float factor = CharMatcher.sampleFactors[index - 1];
        // Small sizes drawn by hand get twice the samples
        if((this.sprite.getInputMethod() == StrokeSprite.InputMethod.Hand) && index <= 15) {
            factor *= 2f;
        }

        // Example: hand input at index 4 doubles the factor to 1.0, so a 50-unit gap gives 50
        // segments, while a 1-unit gap still gives the minimum of 2.
        return (int)Math.max(2.0, Math.sqrt(dx * dx + dy * dy) * factor);
    }
}
