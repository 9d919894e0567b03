/*
 * Abstract base: a DashboardActivity whose subclasses must implement onItemClick to handle list
 * clicks.
 */
package com.mivorio.dev640283.app692965;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
      implements AdapterView.OnItemClickListener
{
}
