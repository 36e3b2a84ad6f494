package com.samsung.sdraw;

import java.util.Vector;

/**
 * Turns the raw samples of a stroke sprite into the dense, linked points the sprite is drawn from.
 * attach must run first: it binds the sprite and two of its vectors, which the instance methods
 * read and grow in place. addCurveTail and appendCurveTail emit uniform cubic B-spline points over
 * the four newest samples, finishStroke adds cosine-eased straight segments between samples, and
 * applyTipShape extends the stroke end along its last direction by handing new points back to the
 * sprite. Each generated point is linked to the one stored before it.
 */
class StrokeInterpolator {
    /**
     * Set by attach; applyTipShape and computeSegmentCount read its type, input method and
     * thickness.
     */
    protected StrokeSprite sprite;
    /**
     * Output list from the sprite's getSamples: every generated ControlPoint is appended here, and
     * linkToLast reads its last element.
     */
    protected Vector<ControlPoint> samples;
    /**
     * Input list from the sprite's getControlPoints: the curve, finish and tip methods read Sample
     * values from it by index, and finishStroke may append one.
     */
    private Vector<Sample> controlPoints;

    /**
     * Must run before any instance method, since each one dereferences these fields; attaching
     * another sprite moves all later reads and writes to that sprite's vectors.
     */
    public final void attach(StrokeSprite strokeSprite) {
        this.sprite = strokeSprite;
        this.samples = strokeSprite.getSamples();
        this.controlPoints = strokeSprite.getControlPoints();
    }

    /**
     * Points are placed with the cosine easing of smoothStep; t runs from 0 to 1 inclusive, so a
     * count of n yields n + 1 points with both end samples emitted, and every point takes the
     * direction of the whole segment.
     */
    private void addBezierSegment(float fromX, float fromY, float fromPressure, float fromThickness, float toX, float toY, float toPressure, float toThickness) {
        int segmentCount = computeSegmentCount(fromX, fromY, fromPressure, toX, toY, toPressure);
        // Example: a non-highlighter hand stroke from (0, 0) to (12, 8) has Manhattan distance 20,
        // giving 29 steps and 30 points, the first at (0, 0) and the last at (12, 8); the count is
        // at least 4, so the division never sees zero.
        for (int i = 0; i <= segmentCount; i++) {
            float x = smoothStep(((float) i) / ((float) segmentCount), fromX, toX);
            float y = smoothStep(((float) i) / ((float) segmentCount), fromY, toY);
            float pressure = smoothStep(((float) i) / ((float) segmentCount), fromPressure, toPressure);
            float thickness = smoothStep(((float) i) / ((float) segmentCount), fromThickness, toThickness);
            ControlPoint controlPoint = new ControlPoint(x, y, pressure);
            controlPoint.thickness = thickness;
            controlPoint.setDirection(toX - fromX, toY - fromY, pressure);
            linkToLast(controlPoint);
            this.samples.add(controlPoint);
        }
    }

    /**
     * Same steps as addCurve: B-spline points for a window of four samples, with the count taken
     * from the middle pair, between which this window's curve runs.
     */
    protected void appendCurve(float x0, float y0, float pressure0, float thickness0, float x1, float y1, float pressure1, float thickness1, float x2, float y2, float pressure2, float thickness2, float x3, float y3, float pressure3, float thickness3) {
        int segmentCount = computeSegmentCount(x1, y1, pressure1, x2, y2, pressure2);
        // Starting at 1 skips t = 0, whose value (p0 + 4*p1 + p2)/6 equals the t = 1 value of the
        // window one sample earlier, so consecutive windows do not store the same point twice.
        int i = 1;
        while (i <= segmentCount) {
            float x = bSplinePoint(((float) i) / ((float) segmentCount), x0, x1, x2, x3);
            float y = bSplinePoint(((float) i) / ((float) segmentCount), y0, y1, y2, y3);
            float pressure = bSplinePoint(((float) i) / ((float) segmentCount), pressure0, pressure1, pressure2, pressure3);
            float thickness = bSplinePoint(((float) i) / ((float) segmentCount), thickness0, thickness1, thickness2, thickness3);
            ControlPoint controlPoint = new ControlPoint(x, y, pressure);
            controlPoint.thickness = thickness;
            // The direction is the chord between the two middle samples, shared by every point of
            // this window.
            controlPoint.setDirection(x2 - x1, y2 - y1, pressure);
            linkToLast(controlPoint);
            this.samples.add(controlPoint);
            i++;
        }
    }

    protected void addCurve(float x0, float y0, float pressure0, float thickness0, float x1, float y1, float pressure1, float thickness1, float x2, float y2, float pressure2, float thickness2, float x3, float y3, float pressure3, float thickness3) {
        int segmentCount = computeSegmentCount(x1, y1, pressure1, x2, y2, pressure2);
        int i = 1;
        while (i <= segmentCount) {
            float x = bSplinePoint(((float) i) / ((float) segmentCount), x0, x1, x2, x3);
            float y = bSplinePoint(((float) i) / ((float) segmentCount), y0, y1, y2, y3);
            float pressure = bSplinePoint(((float) i) / ((float) segmentCount), pressure0, pressure1, pressure2, pressure3);
            float thickness = bSplinePoint(((float) i) / ((float) segmentCount), thickness0, thickness1, thickness2, thickness3);
            ControlPoint controlPoint = new ControlPoint(x, y, pressure);
            controlPoint.thickness = thickness;
            controlPoint.setDirection(x2 - x1, y2 - y1, pressure);
            linkToLast(controlPoint);
            this.samples.add(controlPoint);
            i++;
        }
    }

    /**
     * The newest stored point gets the new point's position as its next, keeping its own pressure;
     * on an empty list the first point has nothing to link to.
     */
    private void linkToLast(ControlPoint controlPoint) {
        if (!this.samples.isEmpty()) {
            ControlPoint last = this.samples.lastElement();
            last.setNext(controlPoint.x, controlPoint.y, last.pressure);
        }
    }

    /**
     * Uses only the four newest samples; with three or fewer nothing is generated and false is
     * returned.
     */
    public final boolean addCurveTail() {
        int size = this.controlPoints.size();
        if (size > 3) {
            Sample sample = this.controlPoints.get(size - 4);
            Sample sample2 = this.controlPoints.get(size - 3);
            Sample sample3 = this.controlPoints.get(size - 2);
            Sample sample4 = this.controlPoints.get(size - 1);
            addCurve(sample.x, sample.y, sample.pressure, sample.thickness, sample2.x, sample2.y, sample2.pressure, sample2.thickness, sample3.x, sample3.y, sample3.pressure, sample3.thickness, sample4.x, sample4.y, sample4.pressure, sample4.thickness);
            return true;
        }
        return false;
    }

    /**
     * Same window as addCurveTail, routed through appendCurve instead.
     */
    public final boolean appendCurveTail() {
        int size = this.controlPoints.size();
        if (size > 3) {
            Sample sample = this.controlPoints.get(size - 4);
            Sample sample2 = this.controlPoints.get(size - 3);
            Sample sample3 = this.controlPoints.get(size - 2);
            Sample sample4 = this.controlPoints.get(size - 1);
            appendCurve(sample.x, sample.y, sample.pressure, sample.thickness, sample2.x, sample2.y, sample2.pressure, sample2.thickness, sample3.x, sample3.y, sample3.pressure, sample3.thickness, sample4.x, sample4.y, sample4.pressure, sample4.thickness);
            return true;
        }
        return false;
    }

    public final void finishStroke() {
        int size = this.controlPoints.size();
        // With fewer than two samples nothing is added.
        if (size >= 2) {
            Sample sample;
            Sample sample2;
            // Two samples: one segment from the first to the second, then a copy of the second is
            // appended to the input list, which then holds three.
            if (size == 2) {
                sample = this.controlPoints.get(0);
                for (int i = 1; i < size; i++) {
                    sample2 = this.controlPoints.get(i);
                    addBezierSegment(sample.x, sample.y, sample.pressure, sample.thickness, sample2.x, sample2.y, sample2.pressure, sample2.thickness);
                    sample = sample2;
                }
                this.controlPoints.add(new Sample(new TouchPoint(sample.x, sample.y), sample.thickness, sample.pressure, sample.time, true));
            } else {
                // Three or more: segments start at sample 1, so four samples give segments 1 to 2
                // and 2 to 3; since each segment emits both ends, the point at every inner joint
                // is stored twice.
                sample = this.controlPoints.get(1);
                for (int i = 2; i < size; i++) {
                    sample2 = this.controlPoints.get(i);
                    addBezierSegment(sample.x, sample.y, sample.pressure, sample.thickness, sample2.x, sample2.y, sample2.pressure, sample2.thickness);
                    sample = sample2;
                }
            }
        }
    }

    // Extends the stroke past its last sample along the line through the last two samples
    public final void applyTipShape() {
        // Constant-thickness strokes get no tip unless they are highlighters or Zenbrush strokes,
        // so the Solid and final branches below run only for other thickness parameters.
        if (this.sprite.getThicknessParameter() == StrokeSprite.ThicknessParameter.Constant
                && this.sprite.getType() != StrokeSprite.Type.Hightlighter
                && this.sprite.getType() != StrokeSprite.Type.Zenbrush) {
            return;
        }
        if (this.sprite.getType() == StrokeSprite.Type.Hightlighter) {
            int size = this.controlPoints.size();
            if (size >= 2) {
                Sample sample = this.controlPoints.get(size - 2);
                Sample sample2 = this.controlPoints.get(size - 1);
                float absDx = Math.abs(sample2.x - sample.x);
                float absDy = Math.abs(sample2.y - sample.y);
                float dx = sample2.x - sample.x;
                float dy = sample2.y - sample.y;
                // For highlighters the step is the last sample's pressure, at least 1.
                float step = Math.max(1.0f, sample2.pressure);
                // cross = x2*y1 - x1*y2 for samples (x1, y1) and (x2, y2) makes y = (dy*x +
                // cross)/dx, and likewise x = (dx*y - cross)/dy, pass through both samples, so
                // every tip point stays on their line; the other branches reuse this.
                float cross = (sample2.x * sample.y) - (sample.x * sample2.y);
                float x;
                float y;
                // The step runs along the axis with the larger change, dividing by the larger
                // delta, and takes that delta's sign so the tip continues forward. Example:
                // samples (0, 0) and (10, 5) with pressure 0.5 give step 1, cross 0, first tip
                // (11, 5.5) and second (12, 6).
                if (absDx > absDy) {
                    if (dx < 0.0f) {
                        step = -step;
                    }
                    x = sample2.x + step;
                    y = ((dy * x) + cross) / dx;
                } else {
                    if (dy < 0.0f) {
                        step = -step;
                    }
                    y = sample2.y + step;
                    x = ((dx * y) - cross) / dy;
                }
                this.sprite.addPoint(x, y, sample2.thickness, sample2.time + 1, true);
                float x2;
                float y2;
                if (absDx > absDy) {
                    x2 = x + step;
                    y2 = ((dy * x2) + cross) / dx;
                } else {
                    y2 = y + step;
                    x2 = ((dx * y2) - cross) / dy;
                }
                this.sprite.addPoint(x2, y2, sample2.thickness, sample2.time + 1, true);
            }
        } else if (this.sprite.getType() == StrokeSprite.Type.Solid) {
            int size = this.controlPoints.size();
            if (size >= 2) {
                Sample sample = this.controlPoints.get(size - 2);
                Sample sample2 = this.controlPoints.get(size - 1);
                float dx = sample2.x - sample.x;
                float dy = sample2.y - sample.y;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                // Here the step is the pressure over the sprite thickness, at least 1.
                float step = Math.max(1.0f, sample2.pressure / this.sprite.thickness);
                float cross = (sample2.x * sample.y) - (sample.x * sample2.y);
                float x;
                float y;
                if (absDx > absDy) {
                    if (dx < 0.0f) {
                        step = -step;
                    }
                    x = sample2.x + step;
                    y = ((dy * x) + cross) / dx;
                } else {
                    if (dy < 0.0f) {
                        step = -step;
                    }
                    y = sample2.y + step;
                    x = ((dx * y) - cross) / dy;
                }
                StrokeSprite strokeSprite = this.sprite;
                // Strokes thinner than 1 grow a zero-thickness tail instead of one tip point: each
                // pass moves one step further, adds a point and grows the step by 5%, giving steps
                // 1, 1.05, 1.1025 and so on.
                if (strokeSprite.thickness < 1.0f) {
                    // Keep adding points until the sprite stops or the last segment no longer grows
                    while (true) {
                        if (absDx > absDy) {
                            x += step;
                            y = ((dy * x) + cross) / dx;
                        } else {
                            y += step;
                            x = ((dx * y) - cross) / dy;
                        }
                        this.sprite.addPoint(x, y, 0.0f, sample2.time + 1, true);
                        // The sprite's stopped flag ends the loop and is reset to false before
                        // returning.
                        if (this.sprite.isStopped()) {
                            this.sprite.setStopped(false);
                            return;
                        }
                        ControlPoint controlPoint = (ControlPoint) this.sprite.getSamples().lastElement();
                        // The loop also ends when the last stored point has zero length, its from
                        // and to positions equal.
                        if (Math.abs(controlPoint.toX - controlPoint.fromX) == 0.0f && Math.abs(controlPoint.toY - controlPoint.fromY) == 0.0f) {
                            return;
                        }
                        step *= 1.05f;
                    }
                }
                // Thickness 1 or more: one tip point at the first step, carrying the last sample's
                // thickness.
                strokeSprite.addPoint(x, y, sample2.thickness, sample2.time + 1, true);
            }
        } else if (this.sprite.getType() == StrokeSprite.Type.Zenbrush) {
            int size = this.controlPoints.size();
            if (size >= 2) {
                Sample sample = this.controlPoints.get(size - 2);
                Sample sample2 = this.controlPoints.get(size - 1);
                float dx = sample2.x - sample.x;
                float dy = sample2.y - sample.y;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                // Half the Solid step, still at least 1.
                float step = Math.max(1.0f, sample2.pressure / this.sprite.thickness / 2.0f);
                float cross = (sample2.x * sample.y) - (sample.x * sample2.y);
                float x;
                float y;
                if (absDx > absDy) {
                    // A dominant change strictly between 5 and 15 quadruples the step; step 1 with
                    // dx 10 becomes 4.
                    if (absDx > 5.0f && absDx < 15.0f) {
                        step *= 4.0f;
                    }
                    if (dx < 0.0f) {
                        step = -step;
                    }
                    // Three points follow at half a step, one step and two steps past the last
                    // sample, added with appendPoint rather than addPoint; with step 4 along x
                    // from x = 10 they land at 12, 14 and 18.
                    x = sample2.x + step / 2.0f;
                    y = ((dy * x) + cross) / dx;
                } else {
                    if (absDy > 5.0f && absDy < 15.0f) {
                        step *= 4.0f;
                    }
                    if (dy < 0.0f) {
                        step = -step;
                    }
                    y = step / 2.0f + sample2.y;
                    x = ((dx * y) - cross) / dy;
                }
                this.sprite.appendPoint(x, y, sample2.time + 1);
                if (absDx > absDy) {
                    x += step / 2.0f;
                    y = ((dy * x) + cross) / dx;
                } else {
                    y += step / 2.0f;
                    x = ((dx * y) - cross) / dy;
                }
                this.sprite.appendPoint(x, y, sample2.time + 1);
                if (absDx > absDy) {
                    x += step;
                    y = ((dy * x) + cross) / dx;
                } else {
                    y += step;
                    x = ((dx * y) - cross) / dy;
                }
                this.sprite.appendPoint(x, y, sample2.time + 1);
            }
        } else {
            // Remaining types with non-constant thickness: one zero-thickness point a single step
            // past the last sample, on the same line.
            int size = this.controlPoints.size();
            if (size >= 2) {
                Sample sample = this.controlPoints.get(size - 2);
                Sample sample2 = this.controlPoints.get(size - 1);
                float dx = sample2.x - sample.x;
                float dy = sample2.y - sample.y;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                float step = Math.max(1.0f, sample2.pressure / this.sprite.thickness);
                float cross = (sample2.x * sample.y) - (sample.x * sample2.y);
                float x;
                float y;
                if (absDx > absDy) {
                    x = sample2.x + (dx < 0.0f ? -step : step);
                    y = ((dy * x) + cross) / dx;
                } else {
                    y = sample2.y + (dy < 0.0f ? -step : step);
                    x = ((dx * y) - cross) / dy;
                }
                this.sprite.addPoint(x, y, 0.0f, sample2.time + 1, true);
            }
        }
    }

    /**
     * fromPressure and toPressure are ignored. For hand input, the Manhattan distance d between
     * (fromX, fromY) and (toX, toY) gives max(4, truncated 10 ln d). Example: d = 20 gives 29; d
     * below about 1.5, including 0 where ln is -infinity, gives 4. Highlighters use a fixed 32 by
     * hand and 16 otherwise; other input always gives 4.
     */
    protected int computeSegmentCount(float fromX, float fromY, float fromPressure, float toX, float toY, float toPressure) {
        if (this.sprite.getType() == StrokeSprite.Type.Hightlighter) {
            return this.sprite.getInputMethod() == StrokeSprite.InputMethod.Hand ? 32 : 16;
        } else {
            if (this.sprite.getInputMethod() == StrokeSprite.InputMethod.Hand) {
                return (int) Math.max(4.0f, ((float) Math.log(Math.abs(toX - fromX) + Math.abs(toY - fromY))) * 10.0f);
            }
            return 4;
        }
    }

    // Cosine interpolation between from and to at position t in [0, 1]
    private static float smoothStep(float t, float from, float to) {
        // Weight is 0 at t = 0, 0.5 at t = 0.5 and 1 at t = 1, so both end values are hit exactly.
        double weight = (1.0d - Math.cos(((double) t) * Math.PI)) * 0.5d;
        return (float) ((((double) from) * (1.0d - weight)) + (((double) to) * weight));
    }

    // Uniform cubic B-spline through four control values at position t in [0, 1]
    public static float bSplinePoint(float t, float p0, float p1, float p2, float p3) {
        // The four weights sum to 6 at every t. The curve does not pass through its control
        // values: t = 0 gives (p0 + 4*p1 + p2)/6 and t = 1 gives (p1 + 4*p2 + p3)/6. Example:
        // values 0, 6, 12, 18 at t = 0 give 6.
        float square = t * t;
        float cube = square * t;
        float square3 = square * 3.0f;
        float triple = t * 3.0f;
        return ((-cube + square3 - triple + 1.0f) * p0 + (3.0f * cube - square * 6.0f + 4.0f) * p1
                + (-3.0f * cube + square3 + triple + 1.0f) * p2 + cube * p3) / 6.0f;
    }

    /**
     * True when one of the last count points lies strictly closer than 1 to (x, y). The loop stops
     * before index 0, so the first element is never checked; count of 0 or less returns false.
     */
    protected static boolean hasNearbyPoint(Vector<ControlPoint> points, int count, float x, float y) {
        int offset = 1;
        while (points.size() - offset > 0) {
            if (offset > count) {
                return false;
            }
            // The search runs newest first: with count 2 and five points, indices 4 and 3 are
            // tested.
            ControlPoint controlPoint = points.get(points.size() - offset);
            float dx = controlPoint.x - x;
            float dy = controlPoint.y - y;
            if (((float) Math.sqrt((double) ((dx * dx) + (dy * dy)))) < 1.0f) {
                return true;
            }
            offset++;
        }
        return false;
    }
}
