/*
 * A two-column Swing table model of string settings, with the key in column 0 and an editable
 * value in column 1. setValues rebuilds all state from a value map and an optional
 * ScriptConfiguration. When that configuration defines options, rows are only the defined keys
 * that have values, in the configuration's order, and their choice lists are recorded. Otherwise
 * rows follow the map's order, and setValue may append rows later. Fixed texts (defaults, headers
 * and comparison words) come from call sites that are linked once through
 * StringBootstrap.bootstrap and cached per slot in TableCallSiteCache, failures included.
 */
package app.client;

import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptOption;
import com.raldanor.security.StringBootstrap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.swing.table.AbstractTableModel;

final class OptionTableModel extends AbstractTableModel {
    private static final long serialVersionUID = 1L;

    /**
     * Holds every key and value, including keys that have no row while options are defined.
     * Insertion order sets the row order when no options exist and the order of the copy from
     * values().
     */
    private final Map<String, String> valueMap = new LinkedHashMap<>();
    /**
     * Only displayed keys whose option has a non-empty choice list appear here, and a key found
     * here is never reported as a boolean row.
     */
    private final Map<String, List<String>> choicesByKey = new LinkedHashMap<>();
    /**
     * Maps row index to key, and its size is the row count; each entry is also a key of valueMap.
     */
    private final List<String> keyOrder = new ArrayList<>();
    /**
     * True when the last setValues call got a configuration with at least one option; it stops
     * setValue from adding rows for new keys.
     */
    private boolean optionsDefined;

    /**
     * With no configuration options, every key in the map becomes a row in the map's iteration
     * order.
     */
    void setValues(Map<String, String> values) {
        this.setValues(values, ScriptConfiguration.empty());
    }

    /**
     * All three collections are cleared before rebuilding, so no row from an earlier call
     * survives. A null configuration counts as one without options, and the single
     * fireTableDataChanged at the end makes views re-read every row.
     */
    void setValues(Map<String, String> values, ScriptConfiguration configuration) {
        valueMap.clear();
        choicesByKey.clear();
        keyOrder.clear();
        var defined = configuration == null ? List.<ScriptOption>of() : configuration.options();
        optionsDefined = !defined.isEmpty();
        if (values != null) {
            // Null values are stored as text0(), so this path never puts null into valueMap.
            values.forEach((key, value) -> valueMap.put(key, value == null ? text0() : value));
        }
        // Example: options a, b, c and values {c=1, a=2, z=3} give rows a then c. b is skipped
        // because it has no value, and z stays in valueMap without a row.
        if (optionsDefined) {
            for (var option : defined) {
                if (valueMap.containsKey(option.key())) {
                    keyOrder.add(option.key());
                    if (!option.choices().isEmpty()) {
                        choicesByKey.put(option.key(), option.choices());
                    }
                }
            }
        } else {
            // Rows follow the iteration order of the given map, as kept by the LinkedHashMap copy.
            keyOrder.addAll(valueMap.keySet());
        }
        this.fireTableDataChanged();
    }

    Map<String, String> values() {
        // A fresh copy, so callers can change it without touching the model; it also includes keys
        // that have no row.
        return new LinkedHashMap<>(valueMap);
    }

    String value(String key) {
        // A missing key yields text1() instead of null.
        return valueMap.getOrDefault(key, text1());
    }

    boolean containsKey(String key) {
        return valueMap.containsKey(key);
    }

    /**
     * The value is always stored. A key that already has a row fires an update of its value cell.
     * A new key gets an appended row only when no options are defined; otherwise it stays hidden,
     * and containsKey reports it while no row shows it.
     */
    void setValue(String key, String value) {
        valueMap.put(key, value == null ? text2() : value);
        int row = keyOrder.indexOf(key);
        if (row >= 0) {
            this.fireTableCellUpdated(row, 1);
        } else if (!optionsDefined) {
            keyOrder.add(key);
            int insertedRow = keyOrder.size() - 1;
            this.fireTableRowsInserted(insertedRow, insertedRow);
        }
    }

    boolean isBooleanRow(int row) {
        // Out-of-range rows give false instead of throwing.
        if (row < 0 || row >= keyOrder.size()) {
            return false;
        }
        var key = keyOrder.get(row);
        // A key with a choice list is excluded even when its value matches.
        return !choicesByKey.containsKey(key) && isBooleanValue(valueMap.get(key));
    }

    String keyAt(int row) {
        // Out-of-range rows yield text3() instead of throwing.
        return row >= 0 && row < keyOrder.size() ? keyOrder.get(row) : text3();
    }

    List<String> choicesAt(int row) {
        // Rows without choices, and out-of-range rows through keyAt, give an immutable empty list.
        return choicesByKey.getOrDefault(this.keyAt(row), List.of());
    }

    @Override
    public int getRowCount() {
        return keyOrder.size();
    }

    @Override
    public int getColumnCount() {
        return 2;
    }

    @Override
    public String getColumnName(int column) {
        return column == 0 ? text4() : text5();
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Every column reports String, even though setValueAt also accepts Boolean values.
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Unlike keyAt, this does no bounds check, so a row outside the range throws
        // IndexOutOfBoundsException from the list.
        var key = keyOrder.get(row);
        return col == 0 ? key : valueMap.getOrDefault(key, text6());
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the value column is editable, so keys cannot be renamed through the table.
        return col == 1;
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        // Writes aimed at column 0 are ignored without notice.
        if (col == 1) {
            String key = keyOrder.get(row);
            // A Boolean is stored in its toString form, so Boolean.TRUE becomes "true". Other
            // objects use toString, and null becomes text7().
            if (value instanceof Boolean bool) {
                valueMap.put(key, Boolean.toString(bool));
            } else {
                valueMap.put(key, value == null ? text7() : value.toString());
            }
            this.fireTableCellUpdated(row, col);
        }
    }

    private static boolean isBooleanValue(String value) {
        // A case-insensitive match against either of two texts. A null value yields false, because
        // equalsIgnoreCase returns false for null.
        return text8().equalsIgnoreCase(value) || text9().equalsIgnoreCase(value);
    }

    /**
     * On first use, cell 0 is empty, so a call site is linked with the name, a type taking nothing
     * and returning String, an empty string and an int. The call site, or the LinkageError, is
     * kept in cell 0. The cast to String and the empty argument list match that type exactly, as
     * invokeExact requires.
     */
    private static String text0() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(0,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 106806578),
                        null);
            } catch (LinkageError error) {
                // This also catches an error rethrown by bootstrapHandle. Cell 0 then keeps it,
                // and every later call rethrows the same error without trying to link again.
                linked = TableCallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, unchanged; the throw keyword only satisfies
            // the compiler's flow check.
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of StringBootstrap.bootstrap, which all text methods share, so the
     * reflective lookup happens at most once per stored entry.
     */
    private static MethodHandle bootstrapHandle() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(StringBootstrap.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become LinkageErrors so they can be cached and rethrown like
                // the other failures.
                linked = TableCallSiteCache.keep(1, null, TableCallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(1, null, error);
            }
        }
        // get rethrows the cached error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameters match what linkage passes: lookup, name and type, followed by the empty
        // string and the int from each text method.
        return MethodType.methodType(
                CallSite.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                String.class,
                int.class
        );
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Same steps as text0, using cell 2. The cells run 0 for text0, 1 for the bootstrap handle,
     * and 2 to 10 for text1 to text9, which is why the array has 11 entries.
     */
    private static String text1() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(2,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", -171690923),
                        null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 3 and supplies the value that setValue stores in place of null.
     */
    private static String text2() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(3,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 319629958),
                        null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 4 and supplies what keyAt returns for out-of-range rows.
     */
    private static String text3() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(4,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                        -1190909321), null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 5 and supplies the header of column 0.
     */
    private static String text4() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(5,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", 886075540), null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 6 and supplies the header of column 1.
     */
    private static String text5() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(6,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                        -1613840249), null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 7 and supplies the fallback in getValueAt.
     */
    private static String text6() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(7,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "", 493458738),
                        null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 8 and supplies the value that setValueAt stores for null.
     */
    private static String text7() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(8,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                        -2126695708), null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 9 and supplies one of the two texts that isBooleanValue compares against.
     */
    private static String text8() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(9,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(),
                        "", -817038301), null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 10 and supplies the other text that isBooleanValue compares against.
     */
    private static String text9() {
        TableCallSiteCache linked = TableCallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = TableCallSiteCache.keep(10,
                        TableCallSiteCache.linkage(bootstrapHandle(), MethodHandles.lookup(), "vainshield$string", stringType(), "",
                        575147668), null);
            } catch (LinkageError error) {
                linked = TableCallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw TableCallSiteCache.pass(thrown);
        }
    }

    /**
     * Each instance holds either a linked value or the LinkageError from linking it. The static
     * array shares these entries across all calls in the class.
     */
    private static final class TableCallSiteCache {
        private static final AtomicReferenceArray<TableCallSiteCache> cells = new AtomicReferenceArray<>(11);
        private final Object value;
        private final LinkageError error;

        private TableCallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static TableCallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only the first entry for a cell. When threads race, each gets
            // back the winning entry, and a stored failure is never replaced by a later success.
            cells.compareAndSet(cell, null, new TableCallSiteCache(value, error));
            return cells.get(cell);
        }

        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        private static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is, so the original error type is kept.
            if (exception.getCause() instanceof LinkageError linkageError) {
                return linkageError;
            }
            // IncompatibleClassChangeError is the fallback. The checks below override it by
            // exception type, and the last matching check wins.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        private Object get() {
            // A cached failure is thrown again on every access, so callers see the same error each
            // time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object linkage(
                MethodHandle bootstrap,
                MethodHandles.Lookup lookup,
                String name,
                MethodType type,
                Object... extra
        ) {
            try {
                // Example: extras of an empty string and an int give five arguments (lookup, name,
                // type, "", int), matching bootstrapType.
                Object[] args = new Object[extra.length + 3];
                args[0] = lookup;
                args[1] = name;
                args[2] = type;
                System.arraycopy(extra, 0, args, 3, extra.length);
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite callSite)) {
                    throw new ClassCastException();
                }
                // Checking the target's type here ensures that the callers' invokeExact with no
                // arguments returning String cannot fail on its type.
                if (!callSite.getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                // Errors pass through as they are, and any other throwable is wrapped in
                // BootstrapMethodError, so callers only ever catch LinkageError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The declared RuntimeException return lets callers write "throw pass(x)". T is
            // inferred as an unchecked type, so checked throwables escape without a throws clause.
            throw (T) thrown;
        }
    }
}
