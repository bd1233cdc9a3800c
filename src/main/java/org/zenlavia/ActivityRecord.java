/*
 * Serializable snapshot of one activity: a caller-chosen name, the activity's canonical class
 * name, and its toString text captured at construction. It also carries a destroyed flag that the
 * caller sets later.
 */
package org.zenlavia;

import android.app.Activity;

import java.io.Serializable;

/**
 * Serializable record of an activity's name, class and description.
 * 
 */

public final class ActivityRecord implements Serializable {

    // Fields

    private String className = null;
    private String description = null;
    private boolean destroyed = false;
    private String name = null;

    // Constructors

    public ActivityRecord() {
    }

    public ActivityRecord(String name, Activity
            activity) {
        // getCanonicalName yields null for anonymous or local activity classes.
        this.className = activity.getClass().getCanonicalName();
        this.name = name;
        // Captured once, so toString reports the activity as it printed when recorded. It is null
        // for instances made with the no-argument constructor.
        this.description = activity.toString();
    }

    // Public methods

    public final String getName() {
        return this.name;
    }

    public final void markDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }

    public final String getClassName() {
        return this.className;
    }

    public final boolean isDestroyed() {
        return this.destroyed;
    }

    @Override
    public final String toString() {
        return this.description;
    }
}
