/*
 * Contract for work that can be cancelled, optionally interrupting it while it runs.
 */
package com.mivorio.dev640283.app692965;

public interface Cancellable {

    public boolean cancel(boolean mayInterrupt);

}
