/*
 * Holds a key/value pair plus an optional list of distinct notes; the CartView argument is not
 * stored.
 */
package com.app.templates;

import java.util.ArrayList;

public final class KeyValueNote {
    private String key;
    private String value;
    /**
     * Stays null until the first addNote, so getNotes can return null; hasNotes treats null and
     * empty alike.
     */
    private ArrayList notes;
    
    public KeyValueNote(CartView cartView, String key, String value) {
        this.key = key;
        this.value = value;
    }
    
    public final String getKey() {
        return this.key;
    }
    
    public final String getValue() {
        return this.value;
    }
    
    public final void addNote(String note) {
        if (this.notes == null) {
            this.notes = new ArrayList();
        }
		
		// Duplicates are found by equals, so adding the same note twice keeps a single entry.
		if ( !this.notes.contains(note) ) {
			this.notes.add(note);
		}
    }
    
    public final ArrayList getNotes() {
        return this.notes;
    }
    
    public final boolean hasNotes() {
        if (this.notes == null || this.notes.size() <= 0) return false;
        return true;
    }
    
    @Override
    public final String toString() {
        // With key "size", value "A4" and notes [x], the result is "size=A4 ([x])"; without notes
        // it is just "size=A4".
        String s = this.key + "=" + this.value;
        if (this.notes != null) s += " (" + this.notes.toString() + ")";
        return s;
    }
}
