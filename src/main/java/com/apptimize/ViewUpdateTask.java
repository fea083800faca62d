/*
 * Applies the tracker's pending property changes to one view and records each binding's value
 * before its first change. It makes two passes over owner.treeState.getChanges(). The first
 * collects the matching bindings and passes them to owner.applyValues. The second reads, stores
 * and sets each value, and a layout is requested only if some value changed. With
 * SdkConfig.singlePass set, each pass stops after the first change.
 */
package com.apptimize;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

class ViewUpdateTask implements Runnable {
    final View view;
    final ViewNodeTracker owner;

    ViewUpdateTask(ViewNodeTracker owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        // Read once, so both passes follow the same mode.
        final boolean singlePass = SdkConfig.singlePass;
        Set<Binding> modifierBindings = new HashSet<Binding>();
        for (PropertyChange change : owner.treeState.getChanges()) {
            Binding modifierBinding = owner.hooks.find(view, change.getProperty());
            if (modifierBinding != null) {
                modifierBindings.add(modifierBinding);
            }
            if (singlePass) {
                break;
            }
        }

        owner.applyValues(modifierBindings);

        boolean updated = false;
        for (PropertyChange change : owner.treeState.getChanges()) {
            Binding modifierBinding = owner.hooks.find(view, change.getProperty());

            if (modifierBinding == null) {
                Logger.logWarning(ViewNodeTracker.TAG, String.format(strings[1], view.toString(), change.getProperty()));

                // With singlePass, a missing binding for the first change ends the pass.
                if (!singlePass) {
                    continue;
                }
                break;
            }

            // Restored in finally, not reset to false, so a run nested inside another update
            // leaves the outer flag set.
            boolean wasUpdating = owner.updating;
            owner.updating = true;
            try {
                Object oldValue = modifierBinding.getValue(view);

                // Only the first value seen is kept, so later runs do not overwrite it with values
                // this task has already set.
                if (!owner.values.containsKey(modifierBinding)) {
                    owner.values.put(modifierBinding, oldValue);
                }

                // Equal values skip setValue and leave updated false, so unchanged views get no
                // layout request.
                if (!ValueComparator.valuesEqual(oldValue, change.getValue())) {
                    modifierBinding.setValue(view, change.getValue());
                    updated = true;
                }
            } catch (JSONException e) {
                Logger.logWarningForced(ViewNodeTracker.TAG, strings[2] + modifierBinding.getName(), e);
            } catch (IllegalDrawableStateException e) {
                Logger.logWarningForced(ViewNodeTracker.TAG, strings[0] + modifierBinding.getName(), e);
            } finally {
                owner.updating = wasUpdating;
            }

            if (singlePass) {
                break;
            }
        }

        if (!owner.values.isEmpty() && updated) {
            view.requestLayout();
        }
    }

    private static final String[] strings;

    // Decodes the obfuscated message strings.
    static {
        String[] encoded = { "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 102;
                        break;
                    case 1:
                        mask = 85;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    default:
                        mask = 15;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[index] = new String(chars).intern();
        }
        strings = encoded;
    }
}
