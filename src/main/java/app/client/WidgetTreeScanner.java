/*
 * Walks a widget array reflectively from a root index and turns each node it reaches into a
 * GameWidget that carries the text of the node's String fields. Nodes whose string lists start
 * with certain prefixes also get one row widget per occupied slot, read through a separately
 * looked-up object. Child links are found by scoring pairs of an int[] field and an int field on
 * the root: a pair counts when the linked elements' int field holds their own index. Layouts and
 * field lists are cached per class in static concurrent maps shared by all scans. String constants
 * come from call sites that are linked lazily and held in CallSiteLinker cells. A ScanBudget caps
 * nodes and rows for one whole scan.
 */
package app.client;

import com.raldanor.core.GameWidget;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.IntFunction;

/**
 * Generic shape-based widget scanner.
 *
 * <p>Component layout is inferred from structure: widget nodes in the array
 * carry a self-id field and an int[] child-link field. Text is read from every
 * String field on a node, not a particular field name.</p>
 */
final class WidgetTreeScanner {
    /**
     * Keyed by the root node's class. Only layouts that found a children field are stored, so a
     * failed inference is tried again on every scan.
     */
    private static final Map<Class<?>, LayoutMatch> layoutCache = new ConcurrentHashMap<>();
    /**
     * Maps each class to its non-static fields, including inherited ones, already made accessible,
     * so the reflective lookup runs once per class.
     */
    private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();

    private WidgetTreeScanner() {
    }

    /**
     * Returns an immutable list. It is empty when the grid is null or not an array, when the root
     * index is out of range, or when the root slot is null. Limits below 1 are raised to 1, so at
     * least the root itself is emitted.
     */
    static List<GameWidget> scanWidgets(Object interfaceGrid, int rootWidgetId,
                                        IntFunction<Object> rsWidgetById,
                                        IntFunction<String> itemNameFor,
                                        int maxNodes, int maxRows) {
        if (interfaceGrid == null || !interfaceGrid.getClass().isArray()
                || rootWidgetId < 0 || rootWidgetId >= Array.getLength(interfaceGrid)) {
            return List.of();
        }
        Object root = Array.get(interfaceGrid, rootWidgetId);
        if (root == null) {
            return List.of();
        }
        LayoutMatch layout = layoutCache.get(root.getClass());
        if (layout == null) {
            // Two threads can reach this line for the same class at once. Both compute a layout,
            // and the later put replaces the earlier one.
            layout = findLayoutLinks(interfaceGrid, root);
            if (layout.childrenField() != null) {
                layoutCache.put(root.getClass(), layout);
            }
        }
        List<GameWidget> widgets = new ArrayList<>();
        // The seen set compares by identity, so distinct nodes that are equal by equals() are
        // still each visited.
        collectWidgets(widgets, Collections.newSetFromMap(new IdentityHashMap<>()),
            interfaceGrid, rootWidgetId, root, layout, rsWidgetById, itemNameFor,
            new ScanBudget(Math.max(1, maxNodes), Math.max(1, maxRows)));
        return List.copyOf(widgets);
    }

    private static void collectWidgets(List<GameWidget> out, Set<Object> seen,
                                       Object interfaceGrid, int widgetId, Object node,
                                       LayoutMatch layout,
                                       IntFunction<Object> rsWidgetById,
                                       IntFunction<String> itemNameFor,
                                       ScanBudget budget) {
        // The seen check stops cycles in the child links. takeNode spends one unit of the node
        // budget before any work is done, so a refused node adds nothing.
        if (node == null || seen.contains(node) || !budget.takeNode()) {
            return;
        }
        seen.add(node);
        List<String> text = collectStringFields(node);
        List<String> allText = collectStringContainers(node);
        // The id is split into its upper and lower 16 bits: for example, 0x00050003 gives 5 and 3.
        // The text is every string joined with the separator, and the label is the first string,
        // or the empty label when the node has none.
        out.add(new GameWidget(widgetId, widgetId >>> 16, widgetId & 0xffff,
            -1, -1, String.join(joinSeparator(), text), text.isEmpty() ? emptyLabel() : text.get(0), true, false, -1, 0, allText));
        // Rows are added right after their owner's own entry and before its children, so the
        // output is in pre-order with rows grouped under their node.
        addRowWidgets(out, widgetId, node, allText, rsWidgetById, itemNameFor, budget);

        Field childrenField = layout.childrenField();
        if (childrenField == null) {
            return;
        }
        try {
            Object linksValue = childrenField.get(node);
            // A null or non-int[] value means this node has no children to follow.
            if (!(linksValue instanceof int[] links)) {
                return;
            }
            for (int childId : links) {
                // The budget is checked before each child, so the loop stops recursing once nodes
                // run out. Ids outside the array are skipped.
                if (childId >= 0 && childId < Array.getLength(interfaceGrid) && budget.hasNodesLeft()) {
                    Object child = Array.get(interfaceGrid, childId);
                    if (child != null) {
                        collectWidgets(out, seen, interfaceGrid, childId, child, layout, rsWidgetById, itemNameFor, budget);
                    }
                }
            }
        } catch (IllegalAccessException | RuntimeException ignored) {
        }
    }

    /**
     * Runs only when one of the node's container strings matches a prefix in isIgnoredLabel. Slots
     * are read through the object that rsWidgetById returns and its int-argument child accessor,
     * not through the node itself.
     */
    private static void addRowWidgets(List<GameWidget> out, int widgetId, Object node, List<String> allText,
                                      IntFunction<Object> rsWidgetById, IntFunction<String> itemNameFor,
                                      ScanBudget budget) {
        // Only the String[] and Iterable contents are tested here, not the plain String fields.
        final boolean inventoryLikeWidget = allText.stream().anyMatch(WidgetTreeScanner::isIgnoredLabel);
        if (!inventoryLikeWidget) {
            return;
        }
        // The slot count is the longest int[] field on the node, capped by the rows still left.
        // For example, fields of lengths 28 and 4 with 10 rows left scan 10 slots.
        int length = maxArrayLength(node, budget.rowLimit());
        if (length == 0) {
            return;
        }
        try {
            Object rsWidget = rsWidgetById.apply(widgetId);
            // A null object from rsWidgetById, or no matching accessor, gives null here and ends
            // the method without adding rows.
            Method getChild = findMethod(rsWidget, childAccessorName(), int.class);
            if (getChild == null) {
                return;
            }
            for (int slot = 0; slot < length && budget.hasRowsLeft(); slot++) {
                Object child = getChild.invoke(rsWidget, slot);
                int itemId = invokeIntGetter(child, itemIdGetterName(), -1);
                // Empty slots, and a missing getter (fallback -1), are skipped without spending
                // row budget.
                if (itemId <= 0) {
                    continue;
                }
                if (!budget.takeRow()) {
                    return;
                }

                // Zero or negative stacks are raised to 1, and a missing stack getter also yields
                // 1.
                int stack = Math.max(1, invokeIntGetter(child, stackSizeGetterName(), 1));
                String label = itemNameFor.apply(itemId);
                // When itemNameFor gives null or a blank name, the decimal item id is used as the
                // label.
                out.add(new GameWidget(widgetId, widgetId >>> 16, widgetId & 0xffff,
                    slot, -1, rowWidgetType(), label == null || label.isBlank() ? String.valueOf(itemId) : label,
                    true, false, itemId, stack, allText));
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    /**
     * For each non-empty int[] field and each int field, counts the linked elements that are in
     * range, non-null and instances of the root's class (checked), and those whose int field
     * equals their own index (matches). A pair qualifies when at least three quarters match. For
     * example, 8 checked and 6 matching gives 24 >= 24, so score 6008. Weighting matches by 1000
     * ranks match count first and uses checked only to break ties. Returns null fields with score
     * 0 when no pair qualifies.
     */
    private static LayoutMatch findLayoutLinks(Object interfaceGrid, Object root) {
        List<Field> fields = getInstanceFields(root.getClass());
        LayoutMatch best = new LayoutMatch(null, null, 0);
        for (Field candidate : fields) {
            if (candidate.getType() != int[].class) {
                continue;
            }
            int[] links;
            try {
                Object value = candidate.get(root);
                links = value instanceof int[] typed ? typed : null;
            } catch (IllegalAccessException ignored) {
                continue;
            }
            if (links == null || links.length == 0) {
                continue;
            }
            for (Field selfIdField : fields) {
                if (selfIdField.getType() != int.class) {
                    continue;
                }
                int checked = 0;
                int matches = 0;
                for (int childId : links) {
                    if (childId < 0 || childId >= Array.getLength(interfaceGrid)) {
                        continue;
                    }
                    Object child = Array.get(interfaceGrid, childId);
                    if (child == null || !root.getClass().isInstance(child)) {
                        continue;
                    }
                    checked++;
                    try {
                        if (selfIdField.getInt(child) == childId) {
                            matches++;
                        }
                    } catch (IllegalAccessException ignored) {
                        // When the id field cannot be read, counting for this pair stops, and the
                        // partial counts are still scored.
                        break;
                    }
                }
                if (checked != 0 && matches * 4 >= checked * 3) {
                    int score = matches * 1000 + checked;
                    if (score > best.score()) {
                        best = new LayoutMatch(candidate, selfIdField, score);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Keeps non-blank values in field order: the node's own class first, then its superclasses. A
     * repeated value keeps only its first position.
     */
    private static List<String> collectStringFields(Object node) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (Field field : getInstanceFields(node.getClass())) {
            if (field.getType() != String.class) {
                continue;
            }
            try {
                Object value = field.get(node);
                if (value instanceof String text && !text.isBlank()) {
                    values.add(text);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return List.copyOf(values);
    }

    /**
     * Merges the non-blank strings from every String[] field and every field declared as an
     * Iterable, removing duplicates across fields. Elements that are not Strings are ignored.
     */
    private static List<String> collectStringContainers(Object node) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (Field field : getInstanceFields(node.getClass())) {
            Class<?> type = field.getType();
            // The test uses the declared type, so a list held in a field declared as Object is not
            // read.
            if (type != String[].class && !Iterable.class.isAssignableFrom(type)) {
                continue;
            }
            try {
                Object value = field.get(node);
                if (value instanceof String[] array) {
                    for (String item : array) {
                        if (item != null && !item.isBlank()) {
                            values.add(item);
                        }
                    }
                } else if (value instanceof Iterable<?> iterable) {
                    for (Object item : iterable) {
                        if (item instanceof String text && !text.isBlank()) {
                            values.add(text);
                        }
                    }
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return List.copyOf(values);
    }

    /**
     * Returns 0 when the node has no non-null int[] field, which makes addRowWidgets add nothing.
     */
    private static int maxArrayLength(Object node, int hardLimit) {
        int max = 0;
        for (Field field : getInstanceFields(node.getClass())) {
            if (field.getType() != int[].class) {
                continue;
            }
            try {
                Object value = field.get(node);
                if (value instanceof int[] array) {
                    max = Math.max(max, array.length);
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return Math.min(max, hardLimit);
    }

    /**
     * Walks the class and then each superclass. setAccessible throws InaccessibleObjectException
     * for a member of a package its module does not open. In that case computeIfAbsent propagates
     * the error and caches nothing.
     */
    private static List<Field> getInstanceFields(Class<?> root) {
        return fieldCache.computeIfAbsent(root, ignored -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> current = root; current != null; current = current.getSuperclass()) {
                for (Field field : current.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return List.copyOf(fields);
        });
    }

    /**
     * Searches declared methods, including non-public ones, from the runtime class up through its
     * superclasses, and returns the first exact signature match. Interfaces are not searched.
     * Returns null for a null target or when no class declares the method.
     */
    private static Method findMethod(Object target, String name, Class<?>... parameterTypes) {
        if (target == null) {
            return null;
        }
        Class<?> current = target.getClass();
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Falls back when the method is missing, when the result is not a Number, or when the call
     * throws. A Number result is narrowed with intValue.
     */
    private static int invokeIntGetter(Object target, String name, int fallback) {
        Method getter = findMethod(target, name);
        if (getter == null) {
            return fallback;
        }
        try {
            Object value = getter.invoke(target);
            return value instanceof Number number ? number.intValue() : fallback;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * A null value is mapped to blankLabel. Other values are trimmed and lowercased with
     * Locale.ROOT so locale-specific case rules cannot change the prefix test.
     */
    private static boolean isIgnoredLabel(String value) {
        String normalized = value == null ? blankLabel()
            : value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith(ignoredLabelPrefixOne())
            || normalized.startsWith(ignoredLabelPrefixTwo())
            || normalized.startsWith(ignoredLabelPrefixThree());
    }

    // Resolves a string constant through the StringBootstrap call site cached in the given cell.
    private static String stringComponent(int i) {
        // The first call links a call site through the bootstrap handle, keyed by siteKey(i). keep
        // stores either the site or the LinkageError, so later calls reuse it. A stored error is
        // rethrown by get on every call.
        CallSiteLinker linker = CallSiteLinker.cells.get(i);
        if (linker == null) {
            try {
                Object made = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(),
                    "vainshield$string", stringSiteType(), "", siteKey(i));
                linker = CallSiteLinker.keep(i, made, null);
            } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(i, null, failure);
            }
        }
        try {
            // invokeExact needs the target type to be exactly ()String, which site checks before
            // the site is stored. Any Throwable is rethrown unchanged through pass.
            return (String) ((java.lang.invoke.CallSite) linker.get()).getTarget().invokeExact();
        } catch (Throwable failure) {
            throw CallSiteLinker.pass(failure);
        }
    }

    private static String joinSeparator() {
        return stringComponent(0);
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle rather than a string, which is why siteKey has no case
        // for 1.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(com.raldanor.security.StringBootstrap.class,
                    "bootstrap", bootstrapType());
                linker = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException failure) {
                // ReflectiveOperationException is converted to a LinkageError, so every stored
                // failure has the same type and get can throw it unchecked.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
            } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linker.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the arguments passed at the call site: a lookup, a name, the site type, a string
        // and an int key; the return type is CallSite.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
            new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class,
                java.lang.invoke.MethodType.class, String.class, int.class});
    }

    private static java.lang.invoke.MethodType stringSiteType() {
        return java.lang.invoke.MethodType.methodType(String.class);
    }

    private static String emptyLabel() {
        return stringComponent(2);
    }

    private static String childAccessorName() {
        return stringComponent(3);
    }

    private static String itemIdGetterName() {
        return stringComponent(4);
    }

    private static String stackSizeGetterName() {
        return stringComponent(5);
    }

    private static String rowWidgetType() {
        return stringComponent(6);
    }

    private static String blankLabel() {
        return stringComponent(7);
    }

    private static String ignoredLabelPrefixOne() {
        return stringComponent(8);
    }

    private static String ignoredLabelPrefixTwo() {
        return stringComponent(9);
    }

    private static String ignoredLabelPrefixThree() {
        return stringComponent(10);
    }

    /**
     * Cell 1 and any unknown cell fall to the default of 0.
     */
    private static int siteKey(int cell) {
        return switch (cell) {
            case 0 -> -1928010257;
            case 2 -> -2013091957;
            case 3 -> 101378985;
            case 4 -> 1341131697;
            case 5 -> 1829515811;
            case 6 -> 166207540;
            case 7 -> 283908342;
            case 8 -> 373024987;
            case 9 -> -2045070847;
            case 10 -> -854486525;
            default -> 0;
        };
    }

    /**
     * Eleven write-once cells indexed 0 to 10, each holding a linked value or the LinkageError
     * that linking raised.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs an entry only into an empty cell. Returning the cell's
            // contents means that a thread losing a race uses the winner's entry instead of its
            // own.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2]. Errors pass
         * through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                MethodType expected = (java.lang.invoke.MethodType) args[2];
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(expected)) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new java.lang.BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * converted to the class in args[2] through an identity handle, so a value of the wrong
         * type fails with ClassCastException, wrapped like other non-Error failures.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new java.lang.BootstrapMethodError(failure);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError. The new
         * error's cause is the original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            LinkageError converted = new java.lang.IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new java.lang.IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new java.lang.NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new java.lang.NoSuchFieldError(error.getMessage());
            }
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        /**
         * Erasure turns the cast to T into a no-op, so any Throwable, checked or not, is thrown
         * without being declared. The RuntimeException return type lets callers write throw
         * pass(...), although the method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * A null childrenField with score 0 stands for "no link field found". idField is recorded, but
     * only childrenField is read during traversal.
     */
    private record LayoutMatch(Field childrenField, Field idField, int score) {
    }

    /**
     * Plain mutable counters, created fresh by each scanWidgets call and shared by all of its
     * recursive calls.
     */
    private static final class ScanBudget {
        private int nodesLeft;
        private int rowsLeft;

        private ScanBudget(int nodesLeft, int rowsLeft) {
            this.nodesLeft = nodesLeft;
            this.rowsLeft = rowsLeft;
        }

        private boolean hasNodesLeft() {
            return nodesLeft > 0;
        }

        private boolean takeNode() {
            if (!hasNodesLeft()) {
                return false;
            }
            nodesLeft--;
            return true;
        }

        private boolean hasRowsLeft() {
            return rowsLeft > 0;
        }

        /**
         * Reports the rows still left, so the slot count in addRowWidgets never exceeds what the
         * budget allows.
         */
        private int rowLimit() {
            return rowsLeft;
        }

        private boolean takeRow() {
            if (!hasRowsLeft()) {
                return false;
            }
            rowsLeft--;
            return true;
        }
    }
}
