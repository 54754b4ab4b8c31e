/*
 * Connects one session's audio/video state between a browser tab and the IDE. Calls to the tab go
 * out through browserServiceProxy, are encrypted with a key derived from a random per-session
 * password, and are relayed by the backend manager; replies and tab events come back through
 * onMessageFromAVTab and are dispatched to this object or the proxy. Every status change replaces
 * the stored status object and is fanned out to the owning service's listeners. A client reports
 * its own MyAVActivity, while the host merges all participants into one SessionAVActivity, sent
 * after a short delay and only when it changed. sessionStarted must run before any messaging,
 * because it sets the manager, cipher and key.
 */
package com.privavik.codetogether.av;

import com.privavik.codetogether.CodeTogetherCore;
import com.privavik.codetogether.apis.IBackendAVEvents;
import com.privavik.codetogether.apis.IBackendAVManager;
import com.privavik.codetogether.apis.IHostBackendAVManager;
import com.privavik.codetogether.apis.structs.MyAVActivity;
import com.privavik.codetogether.apis.structs.Participant;
import com.privavik.codetogether.apis.structs.SessionAVActivity;
import com.privavik.codetogether.av.BrowserAVService.BackendAVStatus;
import com.privavik.codetogether.av.IBrowserAVService.MeetingDetails;
import com.privavik.codetogether.comms.JsonUtil;
import com.privavik.codetogether.comms.SimpleJsonRPCProxy;
import com.privavik.codetogether.comms.SimpleJsonRPCService;
import com.privavik.codetogether.ui.AuthenticationService;
import com.privavik.codetogether.util.DeferredTask;
import com.privavik.codetogether.util.EncryptionUtil;
import com.privavik.codetogether.util.Exceptions;
import com.privavik.codetogether.util.RandomString;
import com.privavik.codetogether.util.UIUtils;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.application.ApplicationNamesInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class BrowserAVChannel implements IBrowserAVEvents
{
    /**
     * Owner whose listener list receives every status, device and users change.
     */
    private final BrowserAVService service;

    /**
     * Set by sessionStarted from the session ID and password, so every participant of the same
     * session computes the same value.
     */
    private String meetingID;
    /**
     * Random 22-character string; it is appended to the tab URL in openBrowser and hashed into
     * browserKey.
     */
    private String browserPassword;
    private IBackendAVManager remoteManager;
    /**
     * AES key made of the first 16 bytes of the SHA-256 digest of browserPassword.
     */
    private SecretKeySpec browserKey;
    private Cipher cipher;    

    private BackendAVStatus status = BackendAVStatus.OFF;
    private UsersStatus myUsers = new UsersStatus();
    /**
     * Last value built by notifyUsersStatus; while still null, getUsersStatus falls back to
     * myUsers.
     */
    private UsersStatus sessionUsers;
    private AudioStatus audio = new AudioStatus();
    private VideoStatus video = new VideoStatus();
    private ScreenshareStatus screenshare = new ScreenshareStatus();
    private ChatStatus chat = new ChatStatus();

    /**
     * Request counter handed out by the proxy, incremented once per outgoing call.
     */
    private int requestID;
    private IBrowserAVService browserService;
    private SimpleJsonRPCProxy browserServiceProxy;
    private SimpleJsonRPCService browserEventsProxy;
    private IBackendAVManager manager;
    private String baseURL;
    /**
     * Cached URL request; null means the next openBrowser asks the manager again.
     */
    private CompletableFuture<String> meetingURL;
    private boolean isHost;
    /**
     * On the host, the last aggregate it broadcast; on a client, the last aggregate received from
     * the host.
     */
    private SessionAVActivity sessionActivity;
    /**
     * Latest activity per participant ID, including the host's own entry written by
     * sendSessionActivity.
     */
    private Map<String, MyAVActivity> clientsActivity = Collections.synchronizedMap( new HashMap<>());
    private Map<String, String> clientsName = Collections.synchronizedMap( new HashMap<>());
    /**
     * Most recently reported connected client activity; the host uses its message and user count
     * when its own status is not ON.
     */
    private MyAVActivity clientsActivityLast;
    private DeferredTask deferredSendSessionActivity;
    private IBrowserAVActivitySender activitySender;
    private String participantID;
    
    BrowserAVChannel(BrowserAVService service)
    {
        this.service = service;
        // Outgoing calls made on browserService are serialized here; responses to them return via
        // onMessageFromAVTab and browserServiceProxy.handle.
        this.browserServiceProxy = new SimpleJsonRPCProxy( IBrowserAVService.class )
        {
            @Override
            protected void sendMessage(String message)
            {
                sendMessageToAVTab(message);
            }

            @Override
            protected int nextRequestID()
            {
                return requestID++;
            }            
        };
        this.browserService = (IBrowserAVService) browserServiceProxy.getProxy();
        // Exposes this object's IBrowserAVEvents methods to calls arriving from the tab; its
        // replies take the same encrypted route.
        this.browserEventsProxy = new SimpleJsonRPCService( this, IBrowserAVEvents.class )
        {
            @Override
            protected void sendMessage(String message)
            {
                sendMessageToAVTab( message );
            }
        };
    }

    /**
     * Always present here; only BrowserAVService returns an empty Optional, when no channel
     * exists.
     */
    public Optional<IBrowserAVService> controller()
    {        
        return Optional.of( browserService );
    }

    public BackendAVStatus getGeneralStatus()
    {
        return status;
    }
    
    public UsersStatus getUsersStatus()
    {
        // Prefers the merged value, which can carry the session-wide activity message when the
        // local one is null.
        return sessionUsers != null ? sessionUsers : myUsers;
    }
    
    public AudioStatus getAudioStatus()
    {
        return audio;
    }
    
    public VideoStatus getVideoStatus()
    {
        return video;
    }
    
    public ScreenshareStatus getScreenshareStatus()
    {
        return screenshare;
    }
    
    public ChatStatus getChatStatus()
    {
        return chat;
    }
    
    /**
     * Announces OPENING to listeners at once, then opens the tab in the system browser once the
     * meeting URL is available.
     */
    public void openBrowser()
    {
        status = BackendAVStatus.OPENING;
        service.listeners().forEach( listener -> listener.statusChanged( BackendAVStatus.OPENING ) );
        
        // The URL is fetched once per session and cached. sessionEnded resets it, so a new
        // session asks for it again, and a failed request is dropped so the next attempt retries.
        if( meetingURL == null )
        {
            CompletableFuture<String> pending = new CompletableFuture<>();
            meetingURL = pending;
            manager.getMyURLForAVTab( meetingID ).whenComplete( (url, error) -> {
                if( error != null )
                {
                    CodeTogetherCore.log( new Exception( error ) );
                    // The cache is cleared only if it still holds this request, so a newer request
                    // started after sessionEnded is not wiped by an old failure.
                    if( meetingURL == pending )
                    {
                        meetingURL = null;
                        status = BackendAVStatus.OFF;
                        service.listeners().forEach( listener -> listener.statusChanged( BackendAVStatus.OFF ) );
                    }
                    pending.completeExceptionally( error );
                }
                else
                {
                    pending.complete( url );
                }
            } );
        }
        
        // Runs once the URL resolves: a relative URL gets baseURL prefixed and the browser
        // password follows a colon, e.g. base B and url /m give B/m:pw.
        meetingURL.thenAccept( url -> {
            String pass = ":" + browserPassword;
            String href = url.startsWith( "/" ) ? baseURL + url + pass : url + pass;
            if( Boolean.getBoolean( "codetogether.webpack.local" ) )
            {
                href = href.replace( ":3000", ":8080" );
            }

            String fHref = href;
            // The browser is opened on the UI thread, not on the thread that completed the future.
            UIUtils.runInUIAsync( () -> BrowserUtil.open( fHref ) );
        } );
    }

    /**
     * Resets every device status, tells listeners OFF and ends the meeting in the tab; activity is
     * then sent immediately, so peers see this user as not connected because status is now OFF.
     */
    public void endBrowser()
    {
        status = BackendAVStatus.OFF;
        audio = new AudioStatus();
        video = new VideoStatus();
        screenshare = new ScreenshareStatus();
        chat = new ChatStatus();
        myUsers = new UsersStatus();
        
        service.listeners().forEach( listener -> listener.statusChanged( BackendAVStatus.OFF ) );
        browserService.endMeeting();

        sendSessionActivity();        
    }

    /**
     * Binds this channel to a new session: the meeting ID is derived, the host starts the meeting,
     * a fresh browser password and key are made, and statuses start at NA. Whether AV is enabled
     * is asked asynchronously, and the first activity broadcast is scheduled. The returned adapter
     * routes backend callbacks to this channel. Note the sender comes before participantID here,
     * unlike in BrowserAVService.sessionStarted.
     */
    public IBackendAVEvents sessionStarted(String sessionID, String sessionPassword, Cipher cipher, IBackendAVManager manager, String baseURL, IBrowserAVActivitySender sender, String participantID)
    {
        this.activitySender = sender;
        this.manager = manager;
        this.baseURL = baseURL;
        this.participantID = participantID;
        this.cipher = cipher;
        this.meetingID = deriveMeetingID( sessionID, sessionPassword );
        this.isHost = manager instanceof IHostBackendAVManager;
        
        // Registers this user's own name so the host's aggregate messages can name it before
        // participantsChanged arrives.
        clientsName.put( participantID, AuthenticationService.getInstance().getUserName( "User" ) );
        
        if( isHost )
        {
            ((IHostBackendAVManager)manager).startMeeting( meetingID );
        }
        
        browserPassword = new RandomString( 22 ).nextString();

        try
        {
            byte[] key = browserPassword.getBytes( StandardCharsets.UTF_8 );
            MessageDigest sha = MessageDigest.getInstance( "SHA-256" );
            key = sha.digest( key );
            // The 32-byte SHA-256 digest is cut to 16 bytes, giving an AES-128 key.
            key = Arrays.copyOf( key, 16 );
            browserKey = new SecretKeySpec( key, "AES" );
        } catch (Exception e)
        {
            Exceptions.sneakyThrow( e );        
        }
        
        this.remoteManager = manager;
        
        // NA stands until isEnabled completes; then it becomes OFF if enabled and stays NA
        // otherwise.
        status = BackendAVStatus.NA;
        audio = new AudioStatus();
        video = new VideoStatus();
        screenshare = new ScreenshareStatus();
        chat = new ChatStatus();
        myUsers = new UsersStatus();

        manager.isEnabled().thenAccept( enabled -> {
            status = enabled ? BackendAVStatus.OFF : BackendAVStatus.NA;
            
            service.listeners().forEach( listener -> {
                listener.statusChanged( status );
                listener.audioChanged( audio );
                listener.videoChanged( video );
                listener.screenshareChanged( screenshare );
                listener.chatChanged( chat );
                notifyUsersStatus();
            } );
        } );
                
        delaySendSessionActivity();
        
        return new IBackendAVEvents()
        {
            
            @Override
            public void onBrowserConnected()
            {
                BrowserAVChannel.this.onBrowserConnected();
            }
            
            @Override
            public void onMessageFromAVTab(String payload)
            {
                BrowserAVChannel.this.onMessageFromAVTab( payload );
            }
            
            @Override
            public void onBrowserDisconnected()
            {
                BrowserAVChannel.this.onBrowserDisconnected();
            }
            
            // The host receives each client's MyAVActivity and a client receives the host's
            // SessionAVActivity; a payload that fails to parse is logged and dropped.
            @Override
            public void onActivity(String sessionActivity)
            {
                try
                {
                    if( isHost )
                    {
                       onClientActivity( JsonUtil.fromJson( sessionActivity, MyAVActivity.class ));
                    }
                    else
                    {
                       onHostActivity( JsonUtil.fromJson( sessionActivity, SessionAVActivity.class ));
                    }
                }
                catch( Exception e )
                {
                    CodeTogetherCore.log( e );
                }
            }
            
        };
    }

    /**
     * The host also ends the meeting on the backend. The cached URL and participant maps are
     * cleared, so a later session starts fresh; device statuses are left as they are.
     */
    public void sessionEnded()
    {
        if( meetingID != null && manager instanceof IHostBackendAVManager )
        {
            ((IHostBackendAVManager)manager).endMeeting( meetingID );
        }
        
        browserService.endMeeting();

        status = BackendAVStatus.NA;
        meetingURL = null;
        isHost = false;
        
        clientsActivity.clear();
        clientsName.clear();

        service.listeners().forEach( listener -> listener.statusChanged( BackendAVStatus.NA ) );
    }
 
    
    /**
     * Called when the tab connects: status moves to JOINING and the tab is told which meeting to
     * join; ON follows only when the tab calls joinedSession.
     */
    protected void onBrowserConnected()
    {
        status = BackendAVStatus.JOINING;
        service.listeners().forEach( listener -> listener.statusChanged( BackendAVStatus.JOINING ) );

        MeetingDetails meeting = new MeetingDetails();
        meeting.id = meetingID;
        meeting.displayName = AuthenticationService.getInstance().getUserName( "User" );
        meeting.ideName = ApplicationNamesInfo.getInstance().getProductName();
        // A null product name or "IDEA" is reported as "IntelliJ".
        if( meeting.ideName == null || "IDEA".equalsIgnoreCase( meeting.ideName ))
        {
            meeting.ideName = "IntelliJ";
        }

        browserService.startMeeting( meeting );
    }

    public void joinedSession()
    {
        status = BackendAVStatus.ON;
        service.listeners().forEach( listener -> listener.statusChanged( BackendAVStatus.ON ) );
    }

    /**
     * The shared Cipher is locked around its use, since a Cipher instance holds state and is not
     * meant for concurrent use.
     */
    protected void sendMessageToAVTab(String payload)
    {
        String encrypted;
        synchronized (cipher)
        {
            encrypted = EncryptionUtil.encrypt( payload, false, cipher, browserKey );
        }
        
        remoteManager.sendMessageToAVTab( encrypted );
    }

    /**
     * Decrypted payloads are offered first to the events handler (calls from the tab), then to the
     * proxy (responses to this side's calls); anything unmatched is printed to standard error.
     */
    protected void onMessageFromAVTab(String payloadEncrypted)
    {
        String payload;
        synchronized (cipher)
        {
            payload = EncryptionUtil.decrypt (payloadEncrypted, false, cipher, browserKey);
        }
        
        if( browserEventsProxy.handle( payload ) )
        {
            return;
        }
        if( browserServiceProxy.handle( payload ) )
        {
            return;
        }
        System.err.println( "No handler for " + payload );
    }

    /**
     * Treated like endBrowser, except that the tab is not asked to end the meeting, since it has
     * already gone.
     */
    protected void onBrowserDisconnected()
    {
        status = BackendAVStatus.OFF;
        audio = new AudioStatus();
        video = new VideoStatus();
        screenshare = new ScreenshareStatus();
        chat = new ChatStatus();
        myUsers = new UsersStatus();

        service.listeners().forEach( listener -> listener.statusChanged( BackendAVStatus.OFF ) );
        sendSessionActivity();
    }
 
    /**
     * Each component is salted and hashed with MD5 into 16 bytes, and the digests are
     * concatenated. With two components, 32 bytes encode to 44 Base64 characters ending in one
     * '='; removing '/', '+', '=' and line breaks leaves at most 43 characters for use in URLs.
     */
    private String deriveMeetingID( String... components )
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream( 256 );
            for( String next : components )
            {
                Hasher hasher = Hashing.md5().newHasher();
                HashCode hash = hasher.putString( next + "AvMeetingSalt!", StandardCharsets.UTF_8 ).hash();
                out.write( hash.asBytes() );
            }
            
            String b64 = Base64.getEncoder().encodeToString( out.toByteArray() );
            
            return b64.replaceAll( "[/+=\n\r]", "" );
        } 
        catch( Exception e )
        {
            Exceptions.sneakyThrow( e );
            return null;
        }
    }
    
    /**
     * Called by the tab; activity is sent immediately rather than after the delay.
     */
    @Override
    public void usersChanged(UsersStatus users)
    {
        this.myUsers = users;

        sendSessionActivity();
        notifyUsersStatus();
    }

    /**
     * Copies the local users status; if it has no activity message, the session-wide one is used,
     * e.g. a client with no local activity shows the host's "2 are on audio...". The result
     * becomes what getUsersStatus returns.
     */
    protected synchronized void notifyUsersStatus()
    {
        UsersStatus toNotify = new UsersStatus();
        toNotify.activity = myUsers != null ? myUsers.activity : null;
        toNotify.connectedUsers = myUsers != null ? myUsers.connectedUsers : 0;
        if( toNotify.activity == null && sessionActivity != null )
        {
            toNotify.activity = sessionActivity.activityMsg;
        }
        
        this.sessionUsers = toNotify;
        
        service.listeners().forEach( listener -> listener.usersChanged( toNotify ) );        
    }

    /**
     * Rebuilds the name map from the given list. retainAll returns true only if some departed
     * participant's activity was removed; only then is a new last-active client picked (the first
     * connected one whose participantId is not "host") and a broadcast scheduled.
     */
    public synchronized void participantsChanged(Participant[] participants)
    {
        clientsName.clear();
        for( Participant next : participants )
        {
            clientsName.put( next.id, next.name );
        }
        
        if( clientsActivity.keySet().retainAll( clientsName.keySet() ) )
        {
            if( clientsActivityLast != null && !clientsName.keySet().contains( clientsActivityLast.participantId ) )
            {
                clientsActivityLast = null;
                for( MyAVActivity next : clientsActivity.values() )
                {
                    if( next.connected && !"host".equals( next.participantId ))
                    {
                        clientsActivityLast = next;
                        break;
                    }            
                }
            }

            delaySendSessionActivity();
        }
    }
    
    /**
     * Stores the client's latest activity. A disconnect sets was to null, which forces a
     * broadcast, and a new last-active client is picked. While the local status is ON, the message
     * comes from local users, so only a change in screensharing or connection triggers a
     * broadcast; otherwise every update can change the message and is always sent.
     */
    protected synchronized void onClientActivity(MyAVActivity activity)
    {
        MyAVActivity was = clientsActivity.put( activity.participantId, activity );
        if( !activity.connected )
        {
            clientsActivityLast = null;
            was = null;
            
            for( MyAVActivity next : clientsActivity.values() )
            {
                if( next.connected && !"host".equals( next.participantId ))
                {
                    clientsActivityLast = next;
                    break;
                }            
            }
        }
        else
        {
            clientsActivityLast = activity;
        }
        
        if( status == BackendAVStatus.ON )
        {
            if( was == null || was.sharingScreen != activity.sharingScreen || was.connected != activity.connected )
            {
                delaySendSessionActivity();
            }
        }
        else
        {
            delaySendSessionActivity();
        }
    }

    /**
     * Cancels any pending delayed send and builds this user's own activity; every field except
     * participantId is false, zero or null unless status is ON.
     */
    protected synchronized void sendSessionActivity()
    {
        if( deferredSendSessionActivity != null )
        {
            deferredSendSessionActivity.cancel();
        }

        MyAVActivity mine = new MyAVActivity();
        mine.connected = status == BackendAVStatus.ON;
        mine.connectedUsers = mine.connected ? myUsers.connectedUsers : 0;
        mine.activityMsg = mine.connected ? myUsers.activity : null;
        mine.participantId = participantID;
        mine.sharingScreen = mine.connected && screenshare.status == DeviceStatus.ON;
        
        // A client sends only its own activity; the host aggregates instead.
        if( !isHost )
        {
            activitySender.sendActivity( JsonUtil.toJson( mine ) );
        }
        else
        {
            clientsActivity.put( participantID, mine );

            SessionAVActivity activity = new SessionAVActivity();

            List<String> screensharing = new ArrayList<>();
            List<String> connected = new ArrayList<>();
            // The message source is the local users status if ON, else the last-active client,
            // else nothing.
            String activityMsg = status == BackendAVStatus.ON ? myUsers.activity : clientsActivityLast != null ? clientsActivityLast.activityMsg : null;
            // With no message available, one is derived from counts: two screensharers give "2 are
            // screensharing...", one gives "<name> is screensharing...", none with usersCount 1
            // gives "<name> is on audio..." using the last connected name found, and usersCount 3
            // gives "3 are on audio...".
            if( activityMsg == null )
            {
                int ssCount = 0;
                String userName = null;
                int usersCount = status == BackendAVStatus.ON ? myUsers.connectedUsers : clientsActivityLast != null ? clientsActivityLast.connectedUsers : 0;

                for( MyAVActivity next : clientsActivity.values() )
                {
                    if( next.sharingScreen )
                    {
                        activityMsg = clientsName.get( next.participantId ) + " is screensharing...";
                        screensharing.add( next.participantId );
                        ssCount++;
                    }
                    if( next.connected )
                    {
                        userName = clientsName.get( next.participantId );
                        connected.add( next.participantId );
                    }
                }
                if( ssCount == 1 )
                {
                    // a single user screensharing takes precedence
                }
                else if( ssCount >= 1 )
                {
                    activityMsg = ssCount + " are screensharing...";
                }
                else if( userName != null && usersCount == 1 )
                {
                    activityMsg = userName + " is on audio...";
                }
                else if( ssCount == 0 && usersCount > 0 )
                {
                    activityMsg = usersCount + (usersCount > 1 ? " are " : " is ") + "on audio...";
                }
            }
            
            activity.activityMsg = activityMsg;
            
            activity.connected = connected.toArray( new String[connected.size()] );
            activity.sharingScreen = screensharing.toArray( new String[screensharing.size()] );

            // The aggregate is sent and listeners are refreshed only when it differs from the last
            // one by equals, so repeated identical states cause no traffic.
            if( sessionActivity == null || !sessionActivity.equals( activity ) )
            {
                sessionActivity = activity;
                activitySender.sendActivity( JsonUtil.toJson( activity ) );
                notifyUsersStatus();
            }
        }
    }

    /**
     * Creates the deferred task and its own Timer on first use. Each call cancels any pending run
     * and schedules a new one with delay 50, so rapid successive changes end in a single send.
     */
    protected void delaySendSessionActivity()
    {
        if( deferredSendSessionActivity == null )
        {
            deferredSendSessionActivity = new DeferredTask()
            {
                @Override
                protected void run()
                {
                    sendSessionActivity();
                }
            };
            deferredSendSessionActivity.overrideTimer( new Timer());
        }
        
        deferredSendSessionActivity.cancel();
        deferredSendSessionActivity.schedule( 50 );
    }
    
    /**
     * Client side: stores the host's aggregate and refreshes the users status so its message
     * appears when there is no local one.
     */
    protected void onHostActivity(SessionAVActivity activity)
    {
        sessionActivity = activity;
        notifyUsersStatus();
    }

    @Override
    public void videoChanged(VideoStatus video)
    {
        this.video = video;
        service.listeners().forEach( listener -> listener.videoChanged( video ) );
        // Video changes are sent on through the delayed broadcast like other device changes.
        delaySendSessionActivity();
    }

    @Override
    public void audioChanged(AudioStatus audio)
    {
        this.audio = audio;
        service.listeners().forEach( listener -> listener.audioChanged( audio ) );
        delaySendSessionActivity();
    }

    @Override
    public void screenshareChanged(ScreenshareStatus screenshare)
    {
        this.screenshare = screenshare;
        service.listeners().forEach( listener -> listener.screenshareChanged( screenshare ) );
        // The screenshare status feeds the sharingScreen flag of this user's activity, so a
        // broadcast is scheduled.
        delaySendSessionActivity();
    }

    @Override
    public void chatChanged(ChatStatus chat)
    {
        this.chat = chat;
        // Chat state is not part of any activity, so no broadcast is scheduled.
        service.listeners().forEach( listener -> listener.chatChanged( chat ) );
    }

    @Override
    public void displayNameChanged(String displayName)
    {
        // The name is stored for the next meeting; the rescheduled broadcast lets the activity be
        // sent again.
        AuthenticationService.getInstance().setUserName( displayName );
        delaySendSessionActivity();
    }
    
}
