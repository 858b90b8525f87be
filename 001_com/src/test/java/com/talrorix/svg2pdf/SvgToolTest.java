/*
 * Converts page SVGs to PDF through SvgTool, merges PDFs, exports to other formats, and rewrites
 * SVG text. Before each test, the TempPages and FinishPage folders are created and set on the
 * tool, since toPdf reads and writes there. The PDFs are read back with PdfReader to count pages
 * and check page size. Exported images are read with ImageIO to check their width.
 */
package com.talrorix.svg2pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfReader;

/** Page SVGs to A4 PDF pages, merging, export (the local Batik/FOP path). */
class SvgToolTest {

    /** a page 1.5 A4 high */
    static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"793\" height=\"1700\">"
            + "<rect x=\"10\" y=\"10\" width=\"700\" height=\"1600\" fill=\"none\" stroke=\"black\"/>"
            + "<text x=\"40\" y=\"60\" font-size=\"24\">公文 page 1</text></svg>";

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh tool configured
     * again by folders.
     */
    SvgTool tool = new SvgTool();

    @BeforeEach
    void folders() throws Exception {
        FileUtils.forceMkdir(new File("TempPages"));
        FileUtils.forceMkdir(new File("FinishPage"));
        tool.setDefaultPath("TempPages");
        tool.setFinishPath("FinishPage");
    }

    @Test
    void pageBecomesA4PagesAndPdfsMerge() throws Exception {
        // With false passed, the result is written as FinishPage/page1.pdf, named after the second
        // argument.
        tool.toPdf(SVG, "page1", false);
        PdfReader page = new PdfReader("FinishPage/page1.pdf");
        // The page is taller than one A4 page, so at least two PDF pages are expected, each A4
        // high within one point.
        assertTrue(page.getNumberOfPages() >= 2);
        assertEquals(PageSize.A4.getHeight(), page.getPageSize(1).getHeight(), 1);

        tool.mergeFiles(new String[] { "FinishPage/page1.pdf", "FinishPage/page1.pdf" }, "FinishPage/merged.pdf", true);
        // Merging the same file twice must give exactly twice its page count.
        assertEquals(2 * page.getNumberOfPages(), new PdfReader("FinishPage/merged.pdf").getNumberOfPages());
    }

    @Test
    void pageIsExportedAsPdfTiffPngAndJpg() throws Exception {
        File out = new File("export").getAbsoluteFile();
        FileUtils.deleteQuietly(out);
        FileUtils.forceMkdir(out);
        for (String name : new String[] { "page.pdf", "page.tif", "page.png", "page.jpg" }) {
            try {
                // fileTo also tries to open the result on the desktop. Where that fails, the
                // exception is caught, so the written files can still be checked.
                tool.fileTo(SVG, new File(out, name));
            } catch (UnsupportedOperationException | java.io.IOException e) {
                // the desktop has no viewer to open the result with
            }
        }
        assertTrue(new PdfReader(new File(out, "page.pdf").getPath()).getNumberOfPages() >= 2);
        for (String name : new String[] { "page.tif", "page.png", "page.jpg" }) {
            BufferedImage image = ImageIO.read(new File(out, name));
            assertNotNull(image, name);
            // Each image keeps the SVG's width of 793 pixels, whatever its format.
            assertEquals(793, image.getWidth(), name);
        }
    }

    @Test
    void tspanKeepsItsPlace() throws Exception {
        // processXml must leave a tspan and its x position in place.
        String svg = SvgTool.processXml("<svg xmlns=\"http://www.w3.org/2000/svg\"><text><tspan x=\"40\" y=\"60\">A1 公文</tspan></text></svg>");
        assertTrue(svg.contains("<tspan") && svg.contains("x=\"40\""), svg);
    }
}
