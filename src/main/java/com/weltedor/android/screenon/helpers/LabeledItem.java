package com.weltedor.android.screenon.helpers;

// an item with a label and an integer value
public class LabeledItem {
    public int index = 0;
    public int value = 0;
    public String label = null;
    public LabeledItem() {
    }
    public LabeledItem(String labelString, int intValue) {
        label = labelString;
        value = intValue;
    }
    /**
     * Returns the label, which is null after the no-arg constructor.
     */
    @Override
    public String toString() { return label; }
}
