package com.mivorio.dev640283.app692965;

import android.widget.Toast;

final class Podcast27185$18 implements Runnable
{
  final Podcast27185 this$0;

  Podcast27185$18(Podcast27185 podcast)
  {
    this.this$0 = podcast;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
