/*
 * Stand-in for an update and status service that can't be had here: it checks nothing.
 */
package com.google.update;

import android.content.Context;

public class StatusChecker {

    public StatusChecker(Context context) {
    }

    public void execute() {
    }
}
