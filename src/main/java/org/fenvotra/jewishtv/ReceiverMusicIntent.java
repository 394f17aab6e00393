/*
 * Turns audio-becoming-noisy broadcasts, the custom play/pause and close actions, and media button
 * key releases into PLAYPAUSE or CLOSE requests to ServicePlayer. Each intent sets at most one of
 * the two flags, and the service is then started with the matching action string.
 */
package org.fenvotra.JewishTV;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Receives Intents for taking control of music playback,
 * such as when the user presses the play button on their
 * headset or controller.
 */
public class ReceiverMusicIntent extends BroadcastReceiver {
    /**
     *
     * Used to pause/resume a MediaPlayer
     */
    public static final String ACTION_PLAY_PAUSE = "org.fenvotra.JewishTV.ReceiverMusicIntent.PLAYPAUSE";

    /**
     * Stops playback
     */
    public static final String ACTION_CLOSE = "org.fenvotra.JewishTV.ReceiverMusicIntent.CLOSE";


    @Override
    public void onReceive(Context ctx, Intent intent) {
        String intentAction = intent.getAction();
        Log.i("LocalService", "Received Music Intent Action "+ intentAction +": "+intent);
        boolean play_pause = false;
        boolean close = false;
        // By operator precedence the first test reads as (noisy and a player exists and is
        // playing) or PLAY_PAUSE. So a noisy event with a paused or missing player toggles
        // nothing.
        if ( intentAction != null ) {
            // Audio becoming noisy while playing, or play/pause requested:
            if ( intentAction.equals( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) && COApplication.mMediaPlayer != null &&
                    COApplication.mMediaPlayer.isPlaying() ||
                    intentAction.equals(ReceiverMusicIntent.ACTION_PLAY_PAUSE) ) {
                play_pause = true;
            }
            // Stop-playback received
            else if ( intentAction.equals(ReceiverMusicIntent.ACTION_CLOSE) ) {
                close = true;

            }
            // Media Button events received
            else if ( Intent.ACTION_MEDIA_BUTTON.equals(intentAction) ) {
                KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A media button intent without a key event returns before the ordered broadcast
                // is aborted.
                if (keyEvent == null) {
                    return;
                }
                int action = keyEvent.getAction();
                int keyCode = keyEvent.getKeyCode();
                // Only key releases act, so a press and release gives a single command;
                // ACTION_DOWN is ignored.
                switch (action) {
                    case KeyEvent.ACTION_DOWN:
                        break;
                    case KeyEvent.ACTION_UP:
                        // Headset hook and the separate play and pause keys all map to the same
                        // toggle.
                        if ( keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ) {
                            play_pause = true;
                        } else if ( keyCode == KeyEvent.KEYCODE_MEDIA_CLOSE
                                || keyCode == KeyEvent.KEYCODE_MEDIA_STOP ) {
                            close = true;
                        }
                    default:
                        break;
                }
            }
            // placing actions
            if ( play_pause ) {
                // Sent as an explicit intent to ServicePlayer, with the matching action string.
                COApplication.getAppContext().startService(
                        new Intent(COApplication.getAppContext(), ServicePlayer.class)
                                .setAction("org.fenvotra.JewishTV.ServicePlayer.PLAYPAUSE") );
            } else if ( close ) {
                COApplication.getAppContext().startService(
                        new Intent(COApplication.getAppContext(), ServicePlayer.class)
                                .setAction("org.fenvotra.JewishTV.ServicePlayer.CLOSE"));
            }

            // Aborts any ordered broadcast that gets this far, even one that set no command, so
            // lower-priority receivers don't get it.
            if ( isOrderedBroadcast() )
                abortBroadcast();
        }

    }

}
