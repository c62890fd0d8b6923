/*
 * Loads three images from classpath resources on first request and keeps each one once it has
 * loaded, with a helper that turns the first image into a scaled Swing icon. The getters call
 * loadImage, which resolves a resource relative to this class and decodes it with ImageIO,
 * returning null for a missing or unreadable resource. Resource names and the three path fields
 * are produced at run time by call sites from StringBootstrap.bootstrap. Each site is linked once
 * and cached, failures included, in the seven slots of ResourceLinker.cells.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Lazy access to three bundled images.
 */
final class ImageResources {
    /**
     * Evaluated in declaration order while the class initializes; an error thrown here fails class
     * initialization, so later uses of ImageResources fail too.
     */
    private static final String primaryPath = primaryPathName();
    private static final String secondaryPath = secondaryPathName();
    private static final String tertiaryPath = tertiaryPathName();

    /**
     * Cache for getFirstImage; stays null while the image cannot be loaded.
     */
    private static BufferedImage firstImage;
    private static BufferedImage secondImage;
    private static BufferedImage thirdImage;

    private ImageResources() {
    }

    /**
     * Returns the first image, loading it the first time it is needed.
     */
    static BufferedImage getFirstImage() {
        // A null result is not remembered, so for a missing resource each call invokes the name
        // site and searches the classpath again.
        if (firstImage == null) {
            firstImage = loadImage(firstImageName());
        }

        return firstImage;
    }

    /**
     * Returns a scaled copy of the first image as an icon, or null if the image is missing.
     */
    static ImageIcon getScaledFirstIcon(int width, int height) {
        // A null image is passed on as null rather than as an empty icon.
        BufferedImage image = getFirstImage();

        if (image == null) {
            return null;
        }

        // A negative width or height keeps the aspect ratio: a 200 by 100 image with width 50 and
        // height -1 becomes 50 by 25. The cached original is left unchanged.
        java.awt.Image scaledImage = image.getScaledInstance(
                width, height, java.awt.Image.SCALE_SMOOTH);

        return new ImageIcon(scaledImage);
    }

    /**
     * Returns the second image, loading it the first time it is needed.
     */
    static BufferedImage getSecondImage() {
        if (secondImage == null) {
            secondImage = loadImage(secondImageName());
        }

        return secondImage;
    }

    /**
     * Returns the third image, loading it the first time it is needed.
     */
    static BufferedImage getThirdImage() {
        if (thirdImage == null) {
            thirdImage = loadImage(thirdImageName());
        }

        return thirdImage;
    }

    /**
     * Class.getResource treats a name without a leading slash as relative to this class's package;
     * a missing resource gives null here instead of an exception.
     */
    private static BufferedImage loadImage(String resourcePath) {
        URL resourceUrl = ImageResources.class.getResource(resourcePath);

        if (resourceUrl == null) {
            return null;
        }

        // ImageIO.read returns null when no installed reader accepts the data, so callers see the
        // same null for a missing, unreadable or unsupported image; an IOException is swallowed
        // the same way.
        try {
            return ImageIO.read(resourceUrl);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * Links a ()String call site once into slot 0 and invokes its target on each call; a linking
     * error is cached in the slot and rethrown on later calls.
     */
    private static String primaryPathName() {
        ResourceLinker linker = ResourceLinker.cells.get(0);

        if (linker == null) {
            try {
                linker = ResourceLinker.keep(
                        0,
                        ResourceLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringType(),
                                "",
                                1052209707), null);
            } catch (LinkageError e) {
                linker = ResourceLinker.keep(0, null, e);
            }
        }

        try {
            // The String cast and empty argument list must match the ()String type that site()
            // verified, or invokeExact throws WrongMethodTypeException; pass rethrows any
            // throwable unchanged.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw ResourceLinker.pass(throwable);
        }
    }

    /**
     * Finds StringBootstrap.bootstrap once and caches it in slot 1, which all six name methods
     * share; reflective failures become LinkageErrors first, so a failed slot only ever holds an
     * Error.
     */
    private static MethodHandle bootstrapHandle() {
        ResourceLinker linker = ResourceLinker.cells.get(1);

        if (linker == null) {
            try {
                linker = ResourceLinker.keep(
                        1, MethodHandles.lookup().findStatic(
                                StringBootstrap.class,
                                "bootstrap",
                                bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = ResourceLinker.keep(1, null, ResourceLinker.failure(e));
            } catch (LinkageError e) {
                linker = ResourceLinker.keep(1, null, e);
            }
        }

        return (MethodHandle) linker.get();
    }

    /**
     * Signature findStatic looks for: lookup, name, requested type, a string and an int, returning
     * CallSite; a mismatch surfaces as NoSuchMethodError through failure.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as primaryPathName, using slot 2.
     */
    private static String secondaryPathName() {
        ResourceLinker linker = ResourceLinker.cells.get(2);

        if (linker == null) {
            try {
                linker = ResourceLinker.keep(
                        2,
                        ResourceLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringType(),
                                "",
                                -1528405564), null);
            } catch (LinkageError e) {
                linker = ResourceLinker.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw ResourceLinker.pass(throwable);
        }
    }

    /**
     * Same scheme as primaryPathName, using slot 3.
     */
    private static String tertiaryPathName() {
        ResourceLinker linker = ResourceLinker.cells.get(3);

        if (linker == null) {
            try {
                linker = ResourceLinker.keep(
                        3,
                        ResourceLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringType(),
                                "",
                                2035353379), null);
            } catch (LinkageError e) {
                linker = ResourceLinker.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw ResourceLinker.pass(throwable);
        }
    }

    /**
     * Same scheme as primaryPathName, using slot 4; supplies the resource name for getFirstImage.
     */
    private static String firstImageName() {
        ResourceLinker linker = ResourceLinker.cells.get(4);

        if (linker == null) {
            try {
                linker = ResourceLinker.keep(
                        4,
                        ResourceLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringType(),
                                "",
                                776697088), null);
            } catch (LinkageError e) {
                linker = ResourceLinker.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw ResourceLinker.pass(throwable);
        }
    }

    /**
     * Same scheme as primaryPathName, using slot 5; supplies the resource name for getSecondImage.
     */
    private static String secondImageName() {
        ResourceLinker linker = ResourceLinker.cells.get(5);

        if (linker == null) {
            try {
                linker = ResourceLinker.keep(
                        5,
                        ResourceLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringType(),
                                "",
                                77462493), null);
            } catch (LinkageError e) {
                linker = ResourceLinker.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw ResourceLinker.pass(throwable);
        }
    }

    /**
     * Same scheme as primaryPathName, using slot 6; supplies the resource name for getThirdImage.
     */
    private static String thirdImageName() {
        ResourceLinker linker = ResourceLinker.cells.get(6);

        if (linker == null) {
            try {
                linker = ResourceLinker.keep(
                        6,
                        ResourceLinker.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "vainshield$string",
                                stringType(),
                                "",
                                -1564025028), null);
            } catch (LinkageError e) {
                linker = ResourceLinker.keep(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw ResourceLinker.pass(throwable);
        }
    }

    /**
     * Write-once holder for lazily linked values; index 1 holds the bootstrap handle and indices 0
     * and 2 to 6 hold call sites.
     */
    private static final class ResourceLinker {
        static final AtomicReferenceArray<ResourceLinker> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        ResourceLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ResourceLinker keep(int index, Object value, LinkageError error) {
            // Only the first entry stored in a cell survives and a racing thread gets that entry
            // back, so concurrent first calls agree on one value or one error.
            cells.compareAndSet(index, null, new ResourceLinker(value, error));
            return cells.get(index);
        }

        /**
         * Returns the linked object, or rethrows the cached error itself so that every caller gets
         * the same error instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals arguments[2],
         * the requested type; Errors propagate as is and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);

                if (!(result instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }

                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError already carried as the cause; otherwise it picks the error
         * subtype matching the exception, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError linkageError) {
                return linkageError;
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            // initCause succeeds because the new error was built without a cause; using the
            // exception itself when it has no cause keeps the reflective stack trace visible.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Rethrows any throwable, checked or not, without wrapping; it is declared to return
         * RuntimeException only so that call sites can write throw pass(...) and satisfy the
         * compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
