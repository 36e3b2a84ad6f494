// Stand-in for PDFNet (com.pdftron, commercial, not served): renders a page to an image file with
// PDFBox's PDFRenderer (java.awt, available on the JVM where Robolectric runs) and ImageIO.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Renders a page with PDFBox and writes it through ImageIO, either at the set DPI or, when width
 * and height are both positive, scaled onto a white canvas of that size.
 */
public class PDFDraw {
    private double mDpi = 92;
    private int mWidth, mHeight;
    private boolean mPreserveAspectRatio;
    private boolean mDrawAnnotations = true;

    public void setDPI(double dpi) throws PDFNetException { mDpi = dpi; mWidth = 0; mHeight = 0; }

    public void setImageSize(int width, int height, boolean preserveAspectRatio) throws PDFNetException {
        mWidth = width;
        mHeight = height;
        mPreserveAspectRatio = preserveAspectRatio;
    }

    public void setDrawAnnotations(boolean drawAnnotations) throws PDFNetException { mDrawAnnotations = drawAnnotations; }

    /** Writes the page as an image of the given format ("PNG", "JPEG", ...) to path. */
    public void export(Page page, String path, String format) throws PDFNetException {
        try {
            PDFRenderer renderer = new PDFRenderer(page.getDoc().getPDDocument());
            if (!mDrawAnnotations) renderer.setAnnotationsFilter(annotation -> false);
            int index = page.getIndex() - 1;
            BufferedImage image;
            if (mWidth > 0 && mHeight > 0) {
                float scaleX = (float) (mWidth / page.getPageWidth()), scaleY = (float) (mHeight / page.getPageHeight());
                if (mPreserveAspectRatio) scaleX = scaleY = Math.min(scaleX, scaleY);
                image = new BufferedImage(mWidth, mHeight, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setBackground(Color.WHITE);
                graphics.clearRect(0, 0, mWidth, mHeight);
                renderer.renderPageToGraphics(index, graphics, scaleX, scaleY);
                graphics.dispose();
            } else {
                image = renderer.renderImageWithDPI(index, (float) mDpi);
            }
            if (!ImageIO.write(image, format, new File(path))) throw new PDFNetException("No image writer for " + format);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /**
     * Frees nothing in this stub, unlike the library, whose destroy releases native resources.
     */
    public void destroy() throws PDFNetException { }
}
