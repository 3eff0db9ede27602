package com.velvibex.mitre.argentina;

import android.widget.Toast;

final class Audio205072$19 implements Runnable {
    final Audio205072 this$0;

    Audio205072$19(Audio205072 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the long error toast is shown.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
