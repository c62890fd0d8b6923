/*
 * Works out a per-user base directory from one system property and up to two environment
 * variables, then builds cache, named and placeholder-expanded paths beneath it. The strings this
 * logic uses (property keys, environment variable names, path segments, placeholder tokens and a
 * regex) come from textN methods. On first use, each textN links a CallSite through
 * StringBootstrap.bootstrap and then invokes its no-argument String target. LinkCell stores each
 * linked site, or the LinkageError its linking raised, in one slot of a shared 28-slot array, so a
 * slot is linked once and a failure is rethrown on every later call. The public methods keep no
 * state of their own and re-read properties and environment on each call.
 */
package app.client;

import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Path;
import java.util.Locale;

public final class StoragePaths {
    /**
     * Computed while the class initializes, so slot 0 and slot 1 are linked as soon as
     * StoragePaths loads. A LinkageError raised there propagates out of class initialization
     * unchanged, because it is an Error.
     */
    private static final String tag = readTag();

    private StoragePaths() {
    }

    /**
     * Tries three sources in order and returns the first that applies; the last, home-based path
     * is the fallback when none does. Each returned path is absolute and normalized, with relative
     * inputs resolved against the working directory and "." or ".." segments removed.
     */
    public static Path resolveBaseDir() {
        // The property named by text1 is read with text2 as the default when it is unset, so name
        // is never null. Locale.ROOT keeps the lowercasing independent of the default locale, so
        // the contains checks below behave the same on every system.
        String name = System.getProperty(text1(), text2()).toLowerCase(Locale.ROOT);
        // If this test matches but the environment variable is unset or blank, control does not
        // return and falls through to the checks below.
        if (name.contains(text3())) {
            String app = System.getenv(text4());
            if (app != null && !app.isBlank()) {
                return java.nio.file.Path.of(app, text5()).toAbsolutePath().normalize();
            }
        }
        // This test is independent of the one above, so a name containing both text3 and text6
        // still reaches it when the first branch could not return.
        if (name.contains(text6())) {
            return userHome().resolve(java.nio.file.Path.of(text7(), text8(), text9())).toAbsolutePath().normalize();
        }
        // Reached when neither name test returned; a variable that is null or only whitespace is
        // skipped, just as in the first branch.
        String dir = System.getenv(text10());
        if (dir != null && !dir.isBlank()) {
            return java.nio.file.Path.of(dir, text11()).toAbsolutePath().normalize();
        }
        // Default path: userHome()/text12/text13, made absolute and normalized like the other
        // branches.
        return userHome().resolve(java.nio.file.Path.of(text12(), text13())).toAbsolutePath().normalize();
    }

    /**
     * Builds base/text14/text15 on each call. The resolved result is not normalized again after
     * the resolve.
     */
    public static Path resolveCacheDir() {
        return resolveBaseDir().resolve(java.nio.file.Path.of(text14(), text15()));
    }

    /**
     * Builds the named directory first, so name passes through sanitizeName, then appends
     * text16/text17 beneath it.
     */
    public static Path resolveNamedCacheDir(String name) {
        return resolveNamedDir(name).resolve(java.nio.file.Path.of(text16(), text17()));
    }

    /**
     * The caller's name never reaches the path raw: sanitizeName trims, lowercases and rewrites
     * it, and it substitutes a fixed name for null or blank input.
     */
    public static Path resolveNamedDir(String name) {
        return resolveBaseDir().resolve(java.nio.file.Path.of(text18(), sanitizeName(name)));
    }

    /**
     * Both replacements are literal String.replace calls, not regex. Null or blank input comes
     * back unchanged, and the base directory is only resolved when there is something to expand.
     */
    public static String expandPlaceholders(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        // The text20 token is expanded first, and the second replace runs over the result. Any
        // text19 occurrence inside the inserted base-directory text is therefore replaced by the
        // home path as well.
        return value.replace(text20(), resolveBaseDir().toString()).replace(text19(), userHome().toString());
    }

    /**
     * rawPath must not be null: expandPlaceholders hands null back, and trim then throws
     * NullPointerException. A blank rawPath trims to "", and Path.of("").toAbsolutePath() yields
     * the current working directory.
     */
    public static Path resolveUserPath(String rawPath) {
        String expanded = expandPlaceholders(rawPath).trim();
        return java.nio.file.Path.of(expanded).toAbsolutePath().normalize();
    }

    /**
     * Null becomes text21; otherwise the value is trimmed, lowercased with Locale.ROOT, and every
     * match of the regex text22 is replaced with text23. The blank check also covers the null
     * fallback, and any result that is empty or only whitespace becomes text24.
     */
    private static String sanitizeName(String value) {
        String safe = value == null ? text21() : value.trim().toLowerCase(Locale.ROOT).replaceAll(text22(), text23());
        return safe.isBlank() ? text24() : safe;
    }

    /**
     * Reads the property named by text25, with text26 as the default. The path is returned as is,
     * without being made absolute; resolveBaseDir absolutizes it, but expandPlaceholders inserts
     * it unchanged.
     */
    private static java.nio.file.Path userHome() {
        return java.nio.file.Path.of(System.getProperty(text25(), text26()));
    }

    /**
     * Serves slot 0. The first caller links the call site. If two threads race, both may run the
     * bootstrap, but keep returns whichever cell was stored first, so both use the same site.
     */
    private static String readTag() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError from bootstrapHandle() or from site() is caught here and cached,
                // so later calls rethrow it instead of trying to link again. Other Errors pass
                // through uncached.
                linked = LinkCell.keep(0,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 518231087), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly ()String. The (String) cast
            // with no arguments gives that type, and site() has already checked that the target
            // has it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            // pass rethrows the throwable unwrapped; writing throw here tells the compiler that
            // the method ends.
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the method handle every textN method and readTag pass to site(). If the lookup
     * failed, each of those calls rethrows the same cached error.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        LinkCell linked = LinkCell.cells.get(cell);
        if (linked == null) {
            try {
                // findStatic needs a static method named bootstrap whose type exactly matches
                // bootstrapType().
                linked = LinkCell.keep(cell, MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // A checked lookup failure becomes the matching LinkageError subtype, so that it
                // fits LinkCell's error field and can be cached.
                linked = LinkCell.keep(cell, null, LinkCell.failure(exception));
            } catch (LinkageError error) {
                linked = LinkCell.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap takes (Lookup, String, MethodType, String, int) and returns a CallSite,
     * matching the five arguments each caller passes to site().
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, String.class, int.class);
    }

    /**
     * Passed as the third bootstrap argument, it is the type that site() checks the returned
     * target against.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Slot 2; yields the system property key that resolveBaseDir reads. Each textN follows
     * readTag's steps, using slot N+1.
     */
    private static String text1() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -743245450), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 3; yields the default value used when the property from text1 is unset.
     */
    private static String text2() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -1378690138), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 4; resolveBaseDir's first substring test.
     */
    private static String text3() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -1559551606), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 5; names the environment variable read in the first branch.
     */
    private static String text4() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 526123259), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 6; the child segment appended to the first environment variable's path.
     */
    private static String text5() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -915124654), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 7; resolveBaseDir's second substring test.
     */
    private static String text6() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 728744572), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slots 8 to 10 (text7 to text9) give the three segments that the second branch resolves under
     * the home directory.
     */
    private static String text7() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 670168777), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String text8() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -1849535405), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String text9() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 593193922), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 11; names the environment variable used as the third source.
     */
    private static String text10() {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCell.keep(11,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 347934877), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 12; the segment appended to that variable's value.
     */
    private static String text11() {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCell.keep(12,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 1023846529), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slots 13 and 14 (text12, text13) give the fallback segments under the home directory.
     */
    private static String text12() {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCell.keep(13,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 1150550204), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String text13() {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCell.keep(14,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 876110852), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slots 15 and 16 (text14, text15) give resolveCacheDir's two segments.
     */
    private static String text14() {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCell.keep(15,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 1997088637), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String text15() {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCell.keep(16,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -798907364), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slots 17 and 18 (text16, text17) give the segments appended under a named directory.
     */
    private static String text16() {
        LinkCell linked = LinkCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkCell.keep(17,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -2090205349), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String text17() {
        LinkCell linked = LinkCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkCell.keep(18,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 175752383), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 19; the parent segment that holds every named directory.
     */
    private static String text18() {
        LinkCell linked = LinkCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkCell.keep(19,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -1994652823), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 20; the placeholder token that expandPlaceholders replaces with the home path.
     */
    private static String text19() {
        LinkCell linked = LinkCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkCell.keep(20,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -1197392567), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 21; the placeholder token that expandPlaceholders replaces with the base directory,
     * which it does first.
     */
    private static String text20() {
        LinkCell linked = LinkCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkCell.keep(21,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 549729970), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 22; the name sanitizeName substitutes for null.
     */
    private static String text21() {
        LinkCell linked = LinkCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkCell.keep(22,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -1047540880), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 23; treated as a regular expression by replaceAll, so its value must be a valid pattern
     * or sanitizeName throws.
     */
    private static String text22() {
        LinkCell linked = LinkCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkCell.keep(23,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -934608224), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 24; used as the replaceAll replacement string, where backslash and dollar characters
     * have special meaning.
     */
    private static String text23() {
        LinkCell linked = LinkCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkCell.keep(24,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "\"", -2019675193), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 25; the name used when sanitizing leaves a blank result.
     */
    private static String text24() {
        LinkCell linked = LinkCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkCell.keep(25,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 1047757749), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 26; the system property key userHome reads.
     */
    private static String text25() {
        LinkCell linked = LinkCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkCell.keep(26,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -765838409), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    /**
     * Slot 27; userHome's default when that property is unset.
     */
    private static String text26() {
        LinkCell linked = LinkCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkCell.keep(27,
                        LinkCell.site(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 269818290), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    // Caches each lazily linked call site, or the error its linkage failed with.
    private static final class LinkCell {
        /**
         * 28 slots: slot 0 for readTag, slot 1 for the bootstrap handle, and slots 2 to 27 for
         * text1 to text26. A slot stays null until first use and is never cleared once set.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(28);
        /**
         * A CallSite in slots 0 and 2 to 27, and a MethodHandle in slot 1. Callers pass either a
         * value or an error, and the other is left null.
         */
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so the first stored cell wins and later attempts
         * are discarded. Reading the slot back makes every racing caller return that one cell.
         */
        static LinkCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error instance on every call, so its stack trace points to the
         * first failed link, not to the current caller.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the MethodType that callers pass, and the target must match it exactly.
         * ClassCastException and WrongMethodTypeException are not Errors, so like any other
         * non-Error they end up wrapped in BootstrapMethodError, a LinkageError that callers
         * cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or a first parameter that is not
         * Lookup. It then passes the bootstrap result through MethodHandles.identity of the Class
         * in arguments[2], which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A cause that is already a LinkageError is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced by the subtype matching the exception class.
         * These three exception classes are unrelated, so at most one override applies.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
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
            // Chains the underlying cause when there is one, otherwise the exception itself, so
            // the reflective failure stays visible in the trace.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is erased, so the unchecked cast never runs and any throwable, checked or not, is
         * thrown without being declared. The RuntimeException return type exists only so that
         * callers can write throw pass(...), since the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
