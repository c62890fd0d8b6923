/*
 * Paints a fixed-size square logo. When ImageResources has an image, it is scaled to the panel and
 * blended at the given opacity; otherwise a rounded badge in theme colours is drawn with a short
 * text. The text is resolved through StringBootstrap.bootstrap on first use and kept, together
 * with the bootstrap handle, in a two-slot array. Later repaints reuse it, and a failed link is
 * thrown again on each repaint that reaches the badge.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.JPanel;

final class LogoPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final int size;
    /**
     * Opacity for SRC_OVER compositing of the image; the drawn badge ignores it.
     */
    private final float alpha;

    LogoPanel(int size) {
        // Delegates with alpha 1.0f, so the image is drawn fully opaque.
        this(size, 1.0f);
    }

    LogoPanel(int size, float alpha) {
        this.size = size;
        this.alpha = alpha;
        // Non-opaque, so Swing does not fill the background and the parent shows through the
        // badge's rounded corners and any transparent image pixels.
        setOpaque(false);
        // Setting preferred, minimum and maximum to the same square keeps the panel at size by
        // size in layouts that honour these hints.
        setPreferredSize(new Dimension(size, size));
        setMinimumSize(new Dimension(size, size));
        setMaximumSize(new Dimension(size, size));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // Works on a copy so the hints, composite, colour, stroke and font set below do not leak
        // into later painting; the copy is disposed at the end.
        Graphics2D graphics2d = (Graphics2D) graphics.create();
        graphics2d.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        graphics2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

        BufferedImage image = ImageResources.getFirstImage();
        if (image != null) {
            graphics2d.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, alpha));
            // The image is stretched to the actual width and height, which can differ from size
            // when a layout ignores the size hints.
            graphics2d.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        } else {
            paintLogo(graphics2d);
        }

        graphics2d.dispose();
    }

    private void paintLogo(Graphics2D graphics2d) {
        // Padding is a twelfth of size, at least 4: size 48 gives 4 and size 96 gives 8, so the
        // badge is 40 or 80 pixels wide.
        int padding = Math.max(4, size / 12);
        graphics2d.setColor(ThemeStyles.headerBackground);
        graphics2d.fillRoundRect(padding, padding, size - padding * 2, size - padding * 2, 8, 8);

        graphics2d.setColor(ThemeStyles.accentColor);
        graphics2d.setStroke(new BasicStroke(2f));
        graphics2d.drawRoundRect(padding, padding, size - padding * 2, size - padding * 2, 8, 8);

        graphics2d.setColor(Color.WHITE);
        // Font size is a third of size with a floor of 16, so size 48 gives 16 and size 96 gives
        // 32.
        graphics2d.setFont(ThemeStyles.createUiFont(Font.BOLD, Math.max(16, size / 3)));
        // Integer division sets the position: for size 90 the text starts at x = 45 - 9 = 36, with
        // baseline y = 45 + 10 = 55.
        graphics2d.drawString(bootstrapString(), size / 2 - size / 10, size / 2 + size / 9);
    }

    /**
     * Linked at the first badge paint rather than at class load, so a panel that always has an
     * image never calls the bootstrap.
     */
    private static String bootstrapString() {
        BootstrapCell cell = BootstrapCell.cells.get(0);
        if (cell == null) {
            try {
                cell = BootstrapCell.keepCell(0, BootstrapCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 841758915), null);
            } catch (LinkageError error) {
                cell = BootstrapCell.keepCell(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable error) {
            throw BootstrapCell.rethrow(error);
        }
    }

    /**
     * Unlike the string slot, this one also has to handle ReflectiveOperationException, because
     * findStatic throws checked exceptions.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapCell cell = BootstrapCell.cells.get(1);
        if (cell == null) {
            try {
                cell = BootstrapCell.keepCell(1, MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                cell = BootstrapCell.keepCell(1, null, BootstrapCell.toLinkageError(error));
            } catch (LinkageError error) {
                cell = BootstrapCell.keepCell(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class BootstrapCell {
        static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        BootstrapCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapCell keepCell(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new BootstrapCell(value, error));
            return cells.get(id);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // A bootstrap that returns null also fails this instanceof test.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // Each later if replaces the default; the three exception types are separate
            // subclasses of ReflectiveOperationException, so at most one matches.
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
            throw (T) error;
        }
    }
}
