package com.mivorio.dev640283.app692965;

/**
 * Base of the home screen: it has no parent to navigate Up to.
 */
public class DashboardActivity extends MivorioActivity {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }
}
