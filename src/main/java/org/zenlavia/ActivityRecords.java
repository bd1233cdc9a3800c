/*
 * Serializable holder for a list of ActivityRecord, created in the constructor so it is never null
 * afterwards.
 */
package org.zenlavia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A serializable list of activity records.
 * 
 */
public final class ActivityRecords implements Serializable {

    // Fields
    
    private List<ActivityRecord> records = null;

    // Constructors
    
    public ActivityRecords() {
        if (this.records == null) {
            this.records = new ArrayList<ActivityRecord>();
        }
    }

    // Public methods
    
    public final List<ActivityRecord> getRecords() {
        // Returns the live list, so callers' additions and removals are kept.
        return this.records;
    }
}
