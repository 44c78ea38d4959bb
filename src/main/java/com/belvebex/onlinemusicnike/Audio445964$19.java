package com.belvebex.onlinemusicnike;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio445964$19 implements Runnable {
  final Audio445964 this$0;

  Audio445964$19(Audio445964 audio) {
    this.this$0 = audio;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
