// Replacement for the offline video SDK that this extension plugs into, which is not to be had here:
// only the members the extension calls.
package com.briridor.virtuososdk.utility;

/** Runs execute() with the current thread named after the task, then puts the old name back. */
public abstract class NamedRunnable implements Runnable {
    private final String name;

    public NamedRunnable(String format, Object... args) {
        name = String.format(format, args);
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(name);
        try {
            execute();
        } finally {
            thread.setName(oldName);
        }
    }

    protected abstract void execute();
}
