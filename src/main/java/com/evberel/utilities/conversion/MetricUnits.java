/*
 * Units that ToPdfUnits and FromPdfUnits in MetricConversion choose between.
 */
package com.evberel.utilities.conversion;

public enum MetricUnits {
    PdfUnits,
    Millimeters,
    Inches,
    Pixels,
    Points;

    private MetricUnits() {
    }
}
