package com.raldanor.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Images the windows use. There is no art in this source: the icon is the painted LogoMark.
 */
final class UiAssets {
    private static Image appIcon;

    private UiAssets() {
    }

    static synchronized Image appIcon() {
        if (appIcon == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            LogoMark.paintMark(graphics, 64);
            graphics.dispose();
            appIcon = image;
        }
        return appIcon;
    }
}
