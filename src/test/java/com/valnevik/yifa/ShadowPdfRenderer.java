/*
 * Lets PdfRenderer code run under Robolectric by backing it with a PDFBox document. The
 * constructor loads the whole descriptor into memory. openPage gives each Page shadow the shared
 * PDDocument and its page index. Each page reads its size from the media box and paints by drawing
 * through Java2D into an RGB image, which is then copied into the Bitmap. The renderer's close
 * closes the shared document, and ShadowFile lets the descriptor itself be closed.
 */
package com.valnevik.yifa;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Test-side stand-in for the platform's PDF renderer, which Robolectric does not have: it reads the
 * file with PDFBox and draws a page into the Bitmap at the Matrix's scale, as PdfRenderer does.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    /**
     * The PdfRenderer this shadow belongs to; openPage passes it to the Page constructor so each
     * page is tied to its own renderer.
     */
    @RealObject
    private PdfRenderer realRenderer;
    /**
     * Loaded once by the constructor and shared by every page openPage makes; close() closes it
     * for all of them.
     */
    PDDocument doc;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Copies the descriptor's bytes into memory so PDDocument.load gets one complete byte
        // array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buf = new byte[8192];
        // read returns -1 at end of file; with a non-empty buffer it never returns 0, so the > 0
        // test stops only at the end.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        doc = PDDocument.load(out.toByteArray());
    }

    @Implementation
    protected int getPageCount() {
        return doc.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Page has no public constructor, so it is built by reflection; ShadowPage.__constructor__
        // does nothing, so no native page is opened.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        // doc and index must be set before the page is returned, because getWidth, getHeight and
        // render all read them; the index is not range-checked here.
        ShadowPage shadow = Shadow.extract(page);
        shadow.doc = doc;
        shadow.index = index;
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        doc.close();
    }

    /** Closes the file itself: the platform's close needs java.io opened to reflection, which these tests' JVM does not. */
    @Implements(ParcelFileDescriptor.class)
    public static class ShadowFile extends ShadowParcelFileDescriptor {
        @Implementation
        @Override
        protected void close() throws IOException {
            // The RandomAccessFile kept by the parent shadow under the name file; a descriptor
            // without one has nothing to close.
            RandomAccessFile file = ReflectionHelpers.getField(this, "file");
            if (file != null) {
                file.close();
            }
        }
    }

    /** One page of the document. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        /**
         * Set by ShadowPdfRenderer.openPage right after construction, not by the constructor.
         */
        PDDocument doc;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            // Page size in points from the media box, rounded: a width of 595.3 gives 595.
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
            // Only the matrix's two scale entries are used, so the page is always drawn from the
            // bitmap's top-left corner.
            float[] m = new float[9];
            transform.getValues(m);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // A new TYPE_INT_RGB image starts black, so it is filled white first; areas the page
            // leaves unpainted then come out white.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            // PDFRenderer draws one user-space unit per pixel, so scaling turns page points into
            // bitmap pixels: a 595-point page at scale 2 spans 1190 pixels.
            g.scale(m[Matrix.MSCALE_X], m[Matrix.MSCALE_Y]);
            new PDFRenderer(doc).renderPageToGraphics(index, g);
            g.dispose();
            // Reads the pixels with stride w and writes them back at the same stride; getRGB
            // returns ARGB with full alpha.
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            bitmap.setPixels(px, 0, w, 0, 0, w, h);
        }

        /**
         * Nothing to release: the page holds only a reference to the shared document.
         */
        @Implementation
        protected void close() {
        }

        private PDRectangle box() {
            return doc.getPage(index).getMediaBox();
        }
    }
}
