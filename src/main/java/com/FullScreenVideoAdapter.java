/*
 * Builds a FullScreenVideo for a URI and wires its playback. A shared progress dialog is shown
 * while the media prepares, and the prepared callback closes it, seeks to the view's stored start
 * offset and applies the looping choice. The last view built is kept in the video field.
 */
package com;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public class FullScreenVideoAdapter {

    FullScreenVideo video;

    public FullScreenVideo createVideoView(Context context, Uri uri, int startMilliSec, Boolean isLoop, MediaPlayer.OnCompletionListener comfun, MediaPlayer.OnErrorListener errfun) {
        video = new FullScreenVideo(context, startMilliSec);
        if (video != null) {
            GlobalTools.openProgress(context, "Loading...");
            video.setVideoURI(uri);
            try {
                video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        GlobalTools.closeProgress();
                        video.seekTo(video.getStartMilliSec());
                        // isLoop is unboxed here, so it must not be null.
                        mp.setLooping(isLoop);
                    }
                });
                // Calling start before preparation is allowed, because VideoView begins playing
                // once the player is ready.
                video.start();
                if (comfun != null) video.setOnCompletionListener(comfun);
                if (errfun != null) {
                    video.setOnErrorListener(errfun);
                } else {
                    // The default handler only closes the dialog, and a caller's listener replaces
                    // it, so that listener must close the dialog itself. Returning false leaves
                    // VideoView's own error handling in place.
                    video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            GlobalTools.closeProgress();
                            return false;
                        }
                    });
                }

            } catch (Exception e) {
                GlobalTools.closeProgress();
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
        }
        return video;
    }
}
