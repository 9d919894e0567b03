/*
 * Callback through which a panel reports dismissal and is asked whether it is visible.
 */
package com.mivorio.dev640283.app692965;

public interface PanelCallback {

    public void onDismiss();


    public boolean isVisible();

}
