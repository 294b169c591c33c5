package com.telvovio.chart.qc;

import com.telvovio.chart.AxisXY;
import com.telvovio.chart.Chart;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/** Paints a chart to PNG as a user would and reads pixels back. */
final class QcPaint {

    private QcPaint() {
    }

    static BufferedImage png(Chart chart) throws IOException {
        chart.setScreenSize(new Dimension(500, 400));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chart.writePNG(out, 500, 400);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /** True when something other than the background is drawn within a pixel of (x, y). */
    static boolean drawnAt(BufferedImage image, AxisXY axis, double x, double y) {
        int[] p = new int[2];
        axis.mapUserToDevice(x, y, p);
        int background = image.getRGB(1, 1);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                if (image.getRGB(p[0] + i, p[1] + j) != background) {
                    return true;
                }
            }
        }
        return false;
    }
}
