/*
 * Routes broadcast intents to MediaControl according to their action. A media-button intent
 * produces a play/pause request only for a key-down event of the play-pause key. The custom play
 * and pause actions build a MediaItem from the intent's extras and pass it to playControl or
 * pauseControl. The close action dismisses the notification, and any other action is ignored.
 */
package com.gardemex.jambite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.gardemex.jambite.R;
import com.gardemex.jambite.utils.MediaControl;
import com.gardemex.jambite.utils.MediaItem;

/**
 *
 * This broadcast receiver receives actions generated from the player notification
 *
 */

public class MediaNotificationBroadcast extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        System.out.println("notification recieve broadcast now");
        if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
        {
            MediaItem item= new MediaItem();
            KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only the key-down half of a press is handled, so one press toggles playback once
            // rather than twice.
            if(event.getAction()==KeyEvent.ACTION_DOWN)
            {
                switch(event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        System.out.println("play pause");
                        // The new MediaItem has no extras, only the action string read from the
                        // playpause resource.
                        item.setAction(context.getResources().getString(R.string.playpause));
                        MediaControl.playControl(item,context);
                        break;
                }
            }
        }
        else if(intent.getAction().equals("com.gardemex.jambite.play"))
        {
            MediaItem item = new MediaItem(intent.getExtras());
            MediaControl.playControl(item, context);
        }else if(intent.getAction().equals("com.gardemex.jambite.pause"))
        {
            MediaItem item = new MediaItem(intent.getExtras());
            MediaControl.pauseControl(item,context);
        }
        else if(intent.getAction().equals("com.gardemex.jambite.close"))
        {
            MediaControl.closeNotification(context);
        }
    }

    /**
     * Returns this receiver's fully qualified class name.
     */
    public String ComponentName()
    {
        return this.getClass().getName();
    }



}
