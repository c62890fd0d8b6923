package com.raldanor.ui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * The program's mark, painted: the logo art is not part of this source, so a blank placeholder
 * (an accent outline) stands in its place.
 */
final class LogoMark extends JComponent {
    private final int size;

    LogoMark(int size) {
        this.size = size;
        Dimension dimension = new Dimension(size, size);
        this.setPreferredSize(dimension);
        this.setMinimumSize(dimension);
        this.setMaximumSize(dimension);
        this.setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        paintMark((Graphics2D) graphics, this.size);
    }

    static void paintMark(Graphics2D graphics, int size) {
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int stroke = Math.max(2, size / 14);
        g2.setStroke(new BasicStroke(stroke));
        g2.setColor(ModernTheme.accentColor);
        g2.drawRoundRect(stroke, stroke, size - 2 * stroke - 1, size - 2 * stroke - 1, size / 3, size / 3);
        g2.dispose();
    }
}
