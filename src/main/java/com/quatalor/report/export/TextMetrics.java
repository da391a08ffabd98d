/*
 * Measures text with AWT fonts and converts between column or row indexes and a scaled short unit.
 * Each block of 256 units holds seven columns, and rows use lines of 20 units.
 */
package com.quatalor.report.export;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class TextMetrics
{
    public static final short SCALE = 256;
    public static final short LINE_HEIGHT = 20;
    public static final int COLUMNS = 7;
    /**
     * Each entry is floor(256 * i / 7); for i = 3, 256 * 3 / 7 = 109.7 gives 109.
     */
    public static final int[] COLUMN_OFFSETS = new int[] { // offsets of each column within a block of 256 units
        0,
        36,
        73,
        109,
        146,
        182,
        219
    };

    private final BufferedImage image;
    private FontMetrics metrics;
    private final Graphics2D graphics;
    /**
     * Holds the last font chosen by measureText. measureString uses it, so it stays Tahoma 12
     * until measureText changes it.
     */
    private Font font = new Font("Tahoma", Font.PLAIN, 12);
    private final FontRenderContext renderContext;

    public TextMetrics()
    {
        image = new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        renderContext = graphics.getFontRenderContext();
        metrics = image.getGraphics().getFontMetrics(font);
    }

    public int[] measureText(int fontSize, String fontName, String text)
    {
        int[] results = new int[2];
        font = new Font(fontName, Font.PLAIN, fontSize);
        metrics = graphics.getFontMetrics(font);
        // A null text gets a fixed width of 5 rather than being measured.
        int width = (text != null  ? metrics.stringWidth(text) : 5);
        int height = metrics.getHeight();
        results[0] = width;
        results[1] = height;
        return results;
    }

    public float[] measureString(String text)
    {
        float[] results = new float[2];
        Rectangle2D boundsRect = font.getStringBounds(text, renderContext);
        results[0] = (float)boundsRect.getWidth();
        results[1] = (float)boundsRect.getHeight();
        return results;
    }

    public static short encodeColumn(int index)
    {
        // Block times 256 plus the offset within the block: index 9 is block 1 (256) plus offset
        // 73, giving 329. Indexes from 896 on wrap past the short range.
        short value = (short)((short)(TextMetrics.SCALE * (index / TextMetrics.COLUMNS)) + TextMetrics.COLUMN_OFFSETS[index % TextMetrics.COLUMNS]);
        return value;
    }

    public static int decodeColumn(short value)
    {
        // Inverse of encodeColumn. For 329: 1 * 7, plus (73 * 7 + 6) / 256 = 517 / 256 = 2, gives
        // 9. The added 6 rounds up, since 511 / 256 alone would give 1.
        return (value / TextMetrics.SCALE) * TextMetrics.COLUMNS + ((value % TextMetrics.SCALE) * TextMetrics.COLUMNS + TextMetrics.COLUMNS - 1) / TextMetrics.SCALE;
    }

    public static int decodeRow(short value)
    {
        // Whole lines plus the remainder divided by 20/7. Value 45 gives 2 plus floor(5 / 2.857) =
        // 1, so row 3.
        int row = (int)((value / TextMetrics.LINE_HEIGHT) + Math.floor((value % TextMetrics.LINE_HEIGHT) / 
				((float) TextMetrics.LINE_HEIGHT / (float) TextMetrics.COLUMNS)));
        return row;
    }
}
