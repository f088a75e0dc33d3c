/*
 * Abstract base for a settings panel tied to one edit object. It keeps the target given at
 * construction and exposes its id, while subclasses supply refresh, time selection, value setting,
 * value reading and reset.
 */
package com.lorvalor.editor.settings;

import com.lorvalor.editor.EditObject;
import com.lorvalor.editor.tab.EditTab;

public abstract class EditSettings<T extends EditObject> {
    public EditTab tab;
    private T target;
    public int position;

    public EditSettings(T editObject) {
        this.target = editObject;
    }

    public T getTarget() {
        return target;
    }

    public int getTargetId() {
        return getTarget().getId();
    }

    public abstract void refresh();

    public abstract void select(int time);

    public abstract boolean canSelect(int time);

    public abstract void setValue(int value);

    public abstract int[] getValues();

    public abstract void reset();
}
