/*
 * Front for the audio/video feature that holds at most one BrowserAVChannel, for the current
 * session, and forwards calls to it. With no channel, the status getters return shared default
 * objects, NA or an empty controller, and actions do nothing. sessionStarted replaces the channel
 * with a new one, and sessionEnded ends it and drops it. The listener list is guarded by this
 * object's lock and handed out as a copy, so a channel can notify listeners while others are added
 * or removed. Most methods are synchronized; openBrowser and participantsChanged read the channel
 * without the lock.
 */
package com.privavik.codetogether.av;

import com.privavik.codetogether.apis.IBackendAVEvents;
import com.privavik.codetogether.apis.IBackendAVManager;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.av.IBrowserAVEvents.AudioStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.ChatStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.ScreenshareStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.UsersStatus;
import com.privavik.codetogether.av.IBrowserAVEvents.VideoStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.crypto.Cipher;

public class BrowserAVService
{

    /**
     * NA: no session or AV disabled; OFF: enabled with no tab; OPENING: after openBrowser;
     * JOINING: after the tab connects; ON: after the tab joins.
     */
    public static enum BackendAVStatus
    {
        NA,OFF,OPENING,JOINING,ON
    }
    
    /**
     * Shared defaults returned while no channel exists; each call returns the same instances.
     */
    private static final UsersStatus USERS_DEFAULT = new UsersStatus();
    private static final AudioStatus AUDIO_DEFAULT = new AudioStatus();
    private static final VideoStatus VIDEO_DEFAULT = new VideoStatus();
    private static final ScreenshareStatus SCREENSHARE_DEFAULT = new ScreenshareStatus();
    private static final ChatStatus CHAT_DEFAULT = new ChatStatus();

    private final List<IBrowserAVListener> listeners = new ArrayList<IBrowserAVListener>();
    private BrowserAVChannel active;
    
    public synchronized void addListener(IBrowserAVListener listener)
    {
        listeners.add( listener );
    }

    public synchronized void removeListener(IBrowserAVListener listener)
    {
        listeners.remove( listener );
    }
    
    /**
     * Returns a copy taken under the lock, so callers can iterate while the list changes.
     */
    public synchronized List<IBrowserAVListener> listeners()
    {
        return new ArrayList<IBrowserAVListener>(listeners);
    }

    public void openBrowser()
    {
        if( active != null  )
        {
            active.openBrowser();
        }
    }
    
    public synchronized Optional<IBrowserAVService> controller()
    {
        if( active != null  )
        {
            return active.controller();
        }
        return Optional.empty();
    }

    public synchronized BackendAVStatus getGeneralStatus()
    {
        if( active != null  )
        {
            return active.getGeneralStatus();
        }
        return BackendAVStatus.NA;
    }

    public synchronized UsersStatus getUsersStatus()
    {
        if( active != null  )
        {
            return active.getUsersStatus();
        }
        return USERS_DEFAULT;
    }

    public synchronized AudioStatus getAudioStatus()
    {
        if( active != null  )
        {
            return active.getAudioStatus();
        }
        return AUDIO_DEFAULT;
    }

    public synchronized VideoStatus getVideoStatus()
    {
        if( active != null  )
        {
            return active.getVideoStatus();
        }
        return VIDEO_DEFAULT;
    }

    public synchronized ScreenshareStatus getScreenshareStatus()
    {
        if( active != null  )
        {
            return active.getScreenshareStatus();
        }
        return SCREENSHARE_DEFAULT;
    }

    public synchronized ChatStatus getChatStatus()
    {
        if( active != null  )
        {
            return active.getChatStatus();
        }
        return CHAT_DEFAULT;
    }
    
    /**
     * Any previous channel is dropped as-is; only sessionEnded ends its meeting. The last two
     * arguments are passed to the channel in swapped order to match its signature.
     */
    public synchronized IBackendAVEvents sessionStarted( String sessionID, String sessionPassword, Cipher cipher, IBackendAVManager manager, String baseURL, String participantID, IBrowserAVActivitySender activitySender )
    {
        active = new BrowserAVChannel( this );
        return active.sessionStarted( sessionID, sessionPassword, cipher, manager, baseURL, activitySender, participantID );
    }
    
    public synchronized void sessionEnded()
    {
        if( active != null  )
        {
            active.sessionEnded();
        }
        active = null;
    }

    public synchronized void endBrowser()
    {
        if( active != null  )
        {
            active.endBrowser();
        }
    }

    /**
     * Reads the channel without the lock; the channel itself synchronizes participantsChanged.
     */
    public void participantsChanged(Participant[] participants)
    {
        if( active != null  )
        {
            active.participantsChanged( participants );
        }
    }

}
