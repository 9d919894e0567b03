package com.mivorio.dev640283.app692965;

/**
 * Adds nothing to Cancellable; cancel(boolean) is its only member.
 */
public interface CancellableTask extends Cancellable {

    // no additional members

}
