/*
 * Keeps script settings as text keys and values in an insertion-ordered map and shows them as a
 * two-column Setting/Value table, with column 1 the only editable one. The rows are a separate key
 * list: `load` either limits them to a given key order or shows every loaded key. All writes go
 * into the map and fire the matching table event, so views stay in step.
 */
package com.raldanor.ui;

import com.raldanor.api.ScriptConfiguration;
import com.raldanor.api.ScriptOption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

final class ConfigTableModel extends AbstractTableModel {

    /**
     * Holds every loaded key, including keys that have no visible row; a null value is stored as
     * "".
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();
    final List<String> visibleKeys = new ArrayList<String>();
    /**
     * Keys whose value is picked from a list; such a row is never a boolean row.
     */
    final Map<String, List<String>> choices = new LinkedHashMap<String, List<String>>();
    /**
     * True when rows came from an explicit key list; `setValue` then stores a new key without
     * adding a row.
     */
    private boolean keysFiltered;

    /**
     * Rows follow the configuration's options when it declares any, else the loaded map.
     */
    final void load(Map<String, String> loaded, ScriptConfiguration configuration) {
        List<ScriptOption> options = configuration == null ? List.of() : configuration.options();
        this.choices.clear();
        for (ScriptOption option : options) {
            if (!option.choices().isEmpty()) {
                this.choices.put(option.key(), option.choices());
            }
        }
        // A configuration with no options passes null, so every loaded key is shown. For options
        // [b, a] and loaded {a, b, c}, the rows are b and a, while c stays in the map.
        this.load(loaded, options.isEmpty() ? null : options.stream().map(ScriptOption::key).toList());
    }

    final void load(Map<String, String> loaded, List<String> orderedKeys) {
        this.values.clear();
        this.visibleKeys.clear();
        this.keysFiltered = orderedKeys != null;
        if (loaded != null) {
            loaded.forEach((key, value) -> this.values.put(key, value == null ? "" : value));
        }
        if (this.keysFiltered) {
            for (String key : orderedKeys) {
                // A listed key that is missing from the loaded map gets no row.
                if (!this.values.containsKey(key)) continue;
                this.visibleKeys.add(key);
            }
        } else {
            this.visibleKeys.addAll(this.values.keySet());
        }
        this.fireTableDataChanged();
    }

    final Map<String, String> copyValues() {
        // The copy includes hidden keys, and later edits to it leave the model unchanged.
        return new LinkedHashMap<String, String>(this.values);
    }

    final String getValue(String key) {
        return this.values.getOrDefault(key, "");
    }

    final boolean hasSetting(String key) {
        return this.values.containsKey(key);
    }

    final void setValue(String key, String value) {
        this.values.put(key, value == null ? "" : value);
        // Column 1 is the Value column.
        int row = this.visibleKeys.indexOf(key);
        if (row >= 0) {
            this.fireTableCellUpdated(row, 1);
        } else if (!this.keysFiltered) {
            this.visibleKeys.add(key);
            int inserted = this.visibleKeys.size() - 1;
            this.fireTableRowsInserted(inserted, inserted);
        }
    }

    final boolean isBooleanRow(int row) {
        if (row < 0 || row >= this.visibleKeys.size()) {
            return false;
        }
        String key = this.visibleKeys.get(row);
        String value = this.values.get(key);
        // The match ignores case, so "TRUE" counts as boolean; a key with choices never does.
        return !this.choices.containsKey(key) && ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value));
    }

    @Override
    public final int getRowCount() {
        return this.visibleKeys.size();
    }

    @Override
    public final int getColumnCount() {
        return 2;
    }

    @Override
    public final String getColumnName(int column) {
        return column == 0 ? "Setting" : "Value";
    }

    @Override
    public final Class<?> getColumnClass(int column) {
        // Every column reports String, even for boolean rows.
        return String.class;
    }

    @Override
    public final Object getValueAt(int rowIndex, int columnIndex) {
        String key = this.visibleKeys.get(rowIndex);
        if (columnIndex == 0) {
            return key;
        }
        return this.values.getOrDefault(key, "");
    }

    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex) {
        return columnIndex == 1;
    }

    @Override
    public final void setValueAt(Object value, int rowIndex, int columnIndex) {
        if (columnIndex != 1) {
            return;
        }
        String key = this.visibleKeys.get(rowIndex);
        // A Boolean from a checkbox editor is stored as the text "true" or "false".
        if (value instanceof Boolean checked) {
            this.values.put(key, Boolean.toString(checked));
        } else {
            this.values.put(key, value == null ? "" : value.toString());
        }
        this.fireTableCellUpdated(rowIndex, columnIndex);
    }
}
