/*
 * Builds a BufferedImage by calling a static capture method on one of two classes loaded through a
 * caller's class loader. Class, method and field names are produced at run time by string
 * factories. Each factory links a call site once through StringBootstrap and caches it in a shared
 * atomic array of LinkageCell slots. captureImage tries the candidate classes in order; for each,
 * invokeCaptureMethod tries four method signatures in a fixed order. toImage then takes an image
 * from an accessor on the result, or rebuilds one from public pixel, width and height fields, and
 * a reflective or runtime exception makes that candidate yield empty.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.awt.image.BufferedImage;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class ReflectiveImageLoader {

    /**
     * Resolved during class initialization, so a linkage failure in either factory fails
     * initialization of this class instead of yielding an empty result.
     */
    private static final String[] candidateClassNames = { firstClassName(),
            secondClassName() };

    private ReflectiveImageLoader() {
    }

    public static Optional<BufferedImage> captureImage(ClassLoader loader, int width, int height) {
        // A null loader or a non-positive width returns empty without loading anything, whereas a
        // non-positive height is raised to 1, e.g. height 0 becomes 1.
        if (loader == null || width <= 0) {
            return Optional.empty();
        }
        int h = Math.max(1, height);
        // The first candidate that produces an image wins; the second is tried only when the first
        // yields empty.
        for (String className : candidateClassNames) {
            Optional<BufferedImage> img = tryCaptureFrom(loader, className, width, h);
            if (img.isPresent()) {
                return img;
            }
        }
        return Optional.empty();
    }

    private static Optional<BufferedImage> tryCaptureFrom(ClassLoader loader, String className, int width, int height) {
        try {
            // Passing true initializes the class, so its static initializers run under the given
            // loader before any method is looked up.
            Class<?> cls = Class.forName(className, true, loader);
            Object result = invokeCaptureMethod(cls, width, height);
            return toImage(result);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Calls the first of four static methods found by name and exact parameter list, passing the
     * requested size plus fixed trailing arguments, and returns null when none exists. The target
     * passed to invoke is null, so a non-static match throws NullPointerException, which
     * tryCaptureFrom turns into empty.
     */
    private static Object invokeCaptureMethod(Class<?> cls, int width, int height) throws ReflectiveOperationException {
        Method m;
        m = findPublicMethod(cls, firstCaptureMethodName(), int.class, int.class, int.class, int.class);
        if (m != null) {
            return m.invoke(null, width, height, 0, 1);
        }
        m = findPublicMethod(cls, secondCaptureMethodName(), int.class, int.class, int.class, int.class);
        if (m != null) {
            return m.invoke(null, width, height, 0, 0);
        }
        m = findPublicMethod(cls, thirdCaptureMethodName(), int.class, int.class, int.class);
        if (m != null) {
            return m.invoke(null, width, height, 0);
        }
        m = findPublicMethod(cls, fourthCaptureMethodName(), int.class, int.class, int.class,
                boolean.class, int.class, int.class);
        if (m != null) {
            return m.invoke(null, width, height, 0, false, 0, 0);
        }
        return null;
    }

    /**
     * A null result or a missing accessor falls through to the field path, as does an accessor
     * returning anything other than a BufferedImage. On that path a missing public field throws
     * NoSuchFieldException, which the caller maps to empty.
     */
    private static Optional<BufferedImage> toImage(Object result) throws ReflectiveOperationException {
        if (result == null) {
            return Optional.empty();
        }
        Method getImage = findPublicMethod(result.getClass(), imageMethodName());
        if (getImage != null) {
            Object image = getImage.invoke(result);
            if (image instanceof BufferedImage bi) {
                return Optional.of(bi);
            }
        }
        int[] pixels = readPixelArray(result, pixelsFieldName());
        int width = readIntField(result, widthFieldName());
        int height = readIntField(result, heightFieldName());
        // The array must cover the whole image, e.g. width 4 and height 3 need at least 12
        // entries; entries past width*height are ignored.
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < (width * height)) {
            return Optional.empty();
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] converted = new int[width * height];
        for (int i = 0; i < converted.length; i++) {
            int rgba = pixels[i];
            // Zero stays transparent; non-zero pixels without alpha become opaque.
            if (rgba == 0) {
                converted[i] = 0;
            } else {
                // Example: 0x00336699 has no alpha bits and becomes 0xFF336699, while 0x80336699
                // keeps its alpha and is copied unchanged.
                converted[i] = (rgba & 0xFF000000) == 0 ? (0xFF000000 | rgba) : rgba;
            }
        }
        // Scansize equals width, so the array is read row by row from offset 0.
        img.setRGB(0, 0, width, height, converted, 0, width);
        return Optional.of(img);
    }

    /**
     * getMethod sees only public methods, inherited ones included, and a missing one gives null so
     * the caller can try the next signature. setAccessible lets a public method declared in a
     * non-public class be invoked; if it throws a runtime exception, tryCaptureFrom catches it.
     */
    private static Method findPublicMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            Method m = cls.getMethod(name, parameterTypes);
            m.setAccessible(true);
            return m;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Anything other than an int array in the field, including null, gives null, which toImage
     * treats as no image.
     */
    private static int[] readPixelArray(Object target, String fieldName) throws ReflectiveOperationException {
        Field f = target.getClass().getField(fieldName);
        Object value = f.get(target);
        return (value instanceof int[] arr) ? arr : null;
    }

    /**
     * getInt throws IllegalArgumentException for a field that cannot widen to int; that runtime
     * exception is caught by tryCaptureFrom.
     */
    private static int readIntField(Object target, String fieldName) throws ReflectiveOperationException {
        Field f = target.getClass().getField(fieldName);
        return f.getInt(target);
    }

    /**
     * Slot 0 caches either the linked call site or the LinkageError from linking it, so later
     * calls reuse the site or rethrow the same error without retrying. The string is the result of
     * invoking the site's target, which must take no arguments and return String. Every other
     * string factory in this class repeats this pattern with its own slot and int argument.
     */
    private static String firstClassName() {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap receives a lookup, a name, the expected type, an empty string and
                // an int, and site checks that the returned target has the expected type.
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -880292894), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's symbolic type to match ()String exactly; the cast to
            // String supplies that return type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, so a cached LinkageError or an exception from
            // the target reaches the caller as itself rather than wrapped.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to StringBootstrap.bootstrap, which every factory uses, so only the
     * first stored lookup result is kept. A failed lookup is cached as the LinkageError produced
     * by failure.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup()
                        .findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException lookupError) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(lookupError));
            } catch (LinkageError linkError) {
                cell = LinkageCell.keep(1, null, linkError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The bootstrap must match (Lookup, String, MethodType, String, int) returning CallSite
     * exactly, or findStatic throws NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class,
                String.class, int.class };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The type every call site in this class must have: no parameters, String result.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2; supplies the second candidate class name.
     */
    private static String secondClassName() {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 1484705749), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 3; names the four-int method tried first, which is called with trailing arguments 0 and
     * 1.
     */
    private static String firstCaptureMethodName() {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -44332649), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 4; names the four-int method tried second.
     */
    private static String secondCaptureMethodName() {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -158500547), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 5; names the three-int method.
     */
    private static String thirdCaptureMethodName() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 363675427), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 6; names the method taking three ints, a boolean and two ints.
     */
    private static String fourthCaptureMethodName() {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", -1130258884), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 7; names the no-argument accessor toImage tries before reading fields.
     */
    private static String imageMethodName() {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 1037313397), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 8; names the public int array field holding pixel values.
     */
    private static String pixelsFieldName() {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 980480137), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 9; names the public width field.
     */
    private static String widthFieldName() {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 1279084426), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Slot 10; names the public height field.
     */
    private static String heightFieldName() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(),
                        MethodHandles.lookup(), "vainshield\u0024string", stringType(), "", 2042270169), null);
            } catch (LinkageError error) {
                cell = LinkageCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Each cell holds either a linked value or the LinkageError raised while linking. The array
     * has 11 slots, indices 0 to 10 used by this class, and each slot is written at most once.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // Concurrent first callers may each build a cell, but compareAndSet from null stores
            // only one. Each caller returns the stored cell, so all threads see the same value or
            // error.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            LinkageCell stored = cells.get(index);
            return stored;
        }

        /**
         * Rethrows the stored error on every call, so a failed link stays failed while the class
         * is loaded.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Expects a CallSite whose target type equals arguments[2], the requested MethodType. A
         * wrong type or a non-CallSite result, like any other non-Error, is wrapped in
         * BootstrapMethodError, which the factories catch as a LinkageError. Errors pass through
         * unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (created instanceof CallSite) {
                    if (!((CallSite) created).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    Object linked = created;
                    return linked;
                }
                throw new ClassCastException();
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is
         * passed through an identity handle for the class in arguments[2], so a result of another
         * type fails and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object built = MethodHandles
                            .identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                    return built;
                }
                throw new BootstrapMethodError();
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable failed) {
                throw new BootstrapMethodError(failed);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else becomes IncompatibleClassChangeError, with the cause set to the original
         * cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                LinkageError cause = (LinkageError) thrown.getCause();
                return cause;
            }
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            result.initCause(thrown.getCause() == null
                    ? thrown
                    : thrown.getCause());
            return result;
        }

        /**
         * The unchecked cast to a type variable lets a checked throwable escape undeclared and
         * unwrapped. The RuntimeException return type lets callers write throw pass(...) so the
         * compiler treats the branch as ended.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
