/*
 * Immutable pair handed to every wallet task: the Android Context for secure element and storage
 * access, and the caller's raw JSON input text.
 */
package com.elterix.business.user.task;

import android.content.Context;

public class TaskParam {
    private final Context context;
    private final String inputParam;

    public TaskParam(Context context, String inputParam) {
        this.context = context;
        this.inputParam = inputParam;
    }

    public Context getContext() {
        return context;
    }

    public String getInputParam() {
        return inputParam;
    }
}
