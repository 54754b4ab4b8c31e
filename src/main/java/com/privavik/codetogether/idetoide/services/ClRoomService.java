/*
 * Keeps this client's copy of the session's rooms current and passes changes on to three listener
 * sets. init gets the remote room manager asynchronously and asks it for the first room list; that
 * list or an earlier roomsChanged event completes roomsInitialLoad, and later reads go through
 * that future. Local cursor moves go out through updateParticipantRoomLocation. A location sent
 * while another participant still held the room waits in outgoingLocation until
 * roomLocationChanged receives its echo or makeDriver takes the room. Handlers that change state
 * are synchronized on the instance, and listeners are called later on a worker pool, each time on
 * a copy of the listener set.
 */
package com.privavik.codetogether.idetoide.services;

import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.apis.structs.RoomsChangedEvent;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.idetoide.apis.IClBackendConnection;
import com.privavik.codetogether.idetoide.apis.IClRoomManager;
import com.privavik.codetogether.idetoide.apis.IClRoomService;
import com.privavik.codetogether.idetoide.comms.ClRpcWorkerPool;
import com.privavik.codetogether.idetoide.session.ClSession;
import com.privavik.codetogether.idetoide.session.ClSessionManager;
import com.privavik.codetogether.services.FileEditService;
import com.privavik.codetogether.ui.visuals.PseudoAloneManager;
import com.privavik.codetogether.util.RandomString;
import com.privavik.eclipse.lsp4j.Range;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public class ClRoomService implements IClRoomService {
    private ClSession session;
    private IClRoomManager manager;
    /**
     * Null until the first list arrives; getKnownRooms, getMyRoom and roomLocationChanged treat
     * null as no rooms.
     */
    private Room[] rooms;
    private Map<String, Room> roomsByID;
    /**
     * Completed once, by whichever of setRooms or roomsChanged runs first; later completions are
     * skipped.
     */
    private CompletableFuture<Room[]> roomsInitialLoad;
    /**
     * Receives the full list from the bulk handlers and single-room arrays from the location
     * paths, so listeners must handle both.
     */
    private final Set<IClRoomsChangedListener> participantsListeners = Collections
            .synchronizedSet(new HashSet<>());
    private final Set<IClRoomLocationListener> locationListeners = Collections
            .synchronizedSet(new HashSet<>());
    private Set<IReceivedOwnLocationListener> receivedOwnListeners = Collections
            .synchronizedSet(new HashSet<>());
    private ClEditingEventsHandler eventsHandler;
    /**
     * Locations sent per room ID that are not yet confirmed by an echo;
     * updateParticipantRoomLocation fills it, roomLocationChanged removes entries, and makeDriver
     * reads it.
     */
    private Map<String, RoomLocation> outgoingLocation = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void init(IClBackendConnection connection) {
        this.session = ClSessionManager.getInstance().getFor(connection);
        this.roomsByID = new HashMap<>();
        this.roomsInitialLoad = new CompletableFuture<>();

        // manager stays null until this resolves, so codeAlone, makeDriver, emitStillDriving and
        // the move methods depend on it having completed.
        connection.getService(IClRoomManager.class).thenAccept(manager -> {
            this.manager = manager;
            this.manager.getRooms().thenAccept(ClRoomService.this::setRooms);
        });
    }

    @Override
    public void dispose() { }

    /**
     * Both this and roomsChanged are synchronized, so the isDone check and the completion below
     * cannot interleave with an incoming event.
     */
    private synchronized void setRooms(Room[] rooms) {
        if (this.roomsInitialLoad.isDone()) {
            return; //already set by roomsChanged
        }

        this.rooms = rooms;
        for (Room next : this.rooms) {
            roomsByID.put(next.id, next);
        }
        // Iterating a synchronizedSet needs its own lock, so listeners are copied under it and
        // called outside it.
        ClRpcWorkerPool.getInstance().add(() -> {
            List<IClRoomsChangedListener> listeners;
            synchronized (participantsListeners) {
                listeners = new ArrayList<>(participantsListeners);
            }

            for (IClRoomsChangedListener next : listeners) {
                next.roomsChanged(rooms);
            }
        });
        // Completed only after roomsByID is filled, so code waiting on the future can look up
        // rooms by ID.
        this.roomsInitialLoad.complete(this.rooms);
    }

    @Override
    public synchronized void roomsChanged(RoomsChangedEvent event) {
        // An event that arrives before the first fetch finishes completes the future, so the later
        // setRooms call returns without overwriting newer data.
        if (!this.roomsInitialLoad.isDone()) {
            this.roomsInitialLoad.complete(event.rooms);
        }

        // Has to be read before rooms is replaced below.
        Room oldParticipantRoom = getMyRoom();

        this.rooms = event.rooms;
        this.roomsByID.clear();
        Arrays.stream(rooms).forEach(next -> this.roomsByID.put(next.id, next));

        Room newParticipantRoom = getMyRoom();
        AtomicReference<Room> toNotify = new AtomicReference<>();
        if (oldParticipantRoom == null && newParticipantRoom != null) {
            toNotify.set(newParticipantRoom);
        } else if (oldParticipantRoom != null && newParticipantRoom != null
                && (!oldParticipantRoom.id.equals(newParticipantRoom.id)
                    || !this.isSameLocation(oldParticipantRoom.location, newParticipantRoom.location))) {
            toNotify.set(newParticipantRoom);
        }

        ClRpcWorkerPool.getInstance().add(() -> {
            List<IClRoomsChangedListener> listeners;
            synchronized (participantsListeners) {
                listeners = new ArrayList<>(participantsListeners);
            }

            for (IClRoomsChangedListener next : listeners) {
                next.roomsChanged(rooms);
            }

            Room newRoom = toNotify.get();
            if (newRoom != null) {
                for (IClRoomLocationListener next : new ArrayList<>(locationListeners)) {
                    next.roomLocationChanged(newRoom);
                }
                // receivedOwnLocation is only called when we drive the room we are now in.
                if (this.session.participant.id.equals(newRoom.driver())) {
                    for (IReceivedOwnLocationListener next : new ArrayList<>(this.receivedOwnListeners)) {
                        next.receivedOwnLocation(newRoom);
                    }
                }
            }
        });
    }

    @Override
    public synchronized void roomLocationChanged(String roomID, RoomLocation roomLocation) {
        if (this.rooms == null) return;

        Room match = this.roomsByID.get(roomID);
        if (match == null) return;

        String participant = this.session.participant.id;
        // A null roomLocation skips this branch and is handled as an empty location below.
        if (roomLocation != null && roomLocation.lastDriver.equals(participant)) {
            //if driving, resolve the true location.
            RoomLocation sentLocation = this.outgoingLocation.remove(roomID);
            // With nothing pending, the echo is taken only when someone else is now the driver; if
            // we still drive, the local location stays.
            if (sentLocation == null && !match.driver().equals(participant)) {
                sentLocation = roomLocation;
            }

            if (sentLocation != null) {
                match.location = sentLocation;

                ClRpcWorkerPool.getInstance().add(() -> {
                    for (IClRoomLocationListener next : new ArrayList<>(locationListeners)) {
                        next.roomLocationChanged(match);
                    }

                    for (IClRoomsChangedListener next : new ArrayList<>(participantsListeners)) {
                        next.roomsChanged(new Room[] { match });
                    }
                });
            }

            //and tell listeners we got our own location update;
            for (IReceivedOwnLocationListener next : new ArrayList<>(receivedOwnListeners)) {
                // Called here on the calling thread while this lock is held, whether or not a
                // location was applied above.
                next.receivedOwnLocation(match);
            }

            return;
        }


        // fast cut for 'did anything change' check
        if (isSameLocation(match.location, roomLocation)) {
            return;
        }

        // Changes the shared Room in place, so anyone holding it sees the new location.
        match.location = roomLocation;

        //notify listeners of the new location.
        ClRpcWorkerPool.getInstance().add(() -> {
            for (IClRoomLocationListener next : new ArrayList<>(locationListeners)) {
                next.roomLocationChanged(match);
            }

            for (IClRoomsChangedListener next : new ArrayList<>(participantsListeners)) {
                next.roomsChanged(new Room[] { match });
            }
        });
    }

    @Override
    public void participantInviteSent(String inviteFrom, String inviteTo, String destinationRoom) {
    }

    @Override
    public CompletableFuture<Room[]> getRooms() {
        // After the first load this returns the current array; before it, callers get the future
        // that completes with the first list.
        if (this.rooms != null) {
            return CompletableFuture.completedFuture(this.rooms);
        }
        return roomsInitialLoad;
    }

    @Override
    public Room[] getKnownRooms() {
        if (this.rooms != null) {
            return this.rooms;
        }
        return new Room[0];
    }

    @Override
    public Room getRoomByID(String roomID) {
        // Null only before init.
        if (this.roomsByID == null) {
            return null;
        }
        return this.roomsByID.get(roomID);
    }

    @Nullable
    @Override
    public Room getMyRoom() {
        if (this.rooms == null) return null;
        // If the participant were listed in more than one room, findAny may return any of them.
        return Arrays.stream(this.rooms)
                .filter(this::isMyRoom)
                .findAny()
                .orElse(null);
    }

    @Override
    public boolean isMyRoom(Room room) {
        // room.participants must not be null; membership is an equality match on the participant
        // ID.
        return Arrays.stream(room.participants).anyMatch(p -> p.equals(this.session.participant.id));
    }

    @Override
    public void hookEditing(ClEditingEventsHandler eventsHandler) {
        this.eventsHandler = eventsHandler;
    }

    @Override
    public void emitStillDriving(int maintainInMS) {
        Room room = this.getMyRoom();
        if (room != null) {
            // maintainInMS is passed through unchanged; updateParticipantRoomLocation sends 15000.
            this.manager.driverActive(room.id, this.session.participant.id, maintainInMS);
        }
    }

    @Override
    public void updateParticipantRoomLocation(String uri, int middleLine, Range range, boolean dirty) {
        if (!this.session.clientService.getConnection().getPermissions().canDrive()) {
            return;
        }

        this.getRooms().thenAccept(rooms -> {
            for (Room next : rooms) {
                //update our room
                if (!isMyRoom(next)) {
                    continue;
                }

                RoomLocation newLocation = null;
                newLocation = new RoomLocation();
                newLocation.roomID = next.id;
                newLocation.lastDriver = this.session.participant.id;

                // If uri or range is null, location stays null, which isSameLocation treats as
                // empty.
                if (uri != null && range != null) {
                    newLocation.location = uri;
                    newLocation.locationMD5 = FileEditService.uriToMD5(uri);
                    newLocation.selection = range;
                    newLocation.dirty = dirty;
                    newLocation.middleLine = middleLine;
                }

                //take the last submitted location
                RoomLocation oldLocation = this.outgoingLocation.remove(next.id);
                if (oldLocation == null) {
                    //otherwise use the known one.
                    oldLocation = next.location;
                }

                if (isSameLocation(oldLocation, newLocation)) {
                    // A reference check: only a location that came from outgoingLocation is put
                    // back, never the room's own one.
                    if (oldLocation != next.location)
                        this.outgoingLocation.put(next.id, oldLocation);
                    break;
                }

                if (next.containsLocation()) {
                    this.eventsHandler.setCloseWhenDeactivated(next.location.location, false);
                }

                boolean fireEvent = false;
                //if we're not stealing, just update our location
                if (next.location == null || next.location.lastDriver.equals(newLocation.lastDriver)) {
                    next.location = newLocation;
                    fireEvent = true;
                }

                // While the events handler is busy, nothing is sent to the manager, but the local
                // room may still have been updated above.
                if (!this.eventsHandler.isHandlingEvents()) {
                    this.manager.updateRoomLocation(next.id, newLocation);
                    if (!fireEvent) {
                        this.outgoingLocation.put(next.id, newLocation);
                    }

                    boolean blockSelection = newLocation.selection != null
                            && !newLocation.selection.getStart().equals(newLocation.selection.getEnd());

                    PseudoAloneManager pseudo = this.eventsHandler.getPseudoAloneManager();
                    if (pseudo != null) {
                        pseudo.emittingSelection(blockSelection);
                    }

                    if (fireEvent) {
                        emitStillDriving(15000);
                    }
                }

                if (fireEvent) {
                    ClRpcWorkerPool.getInstance().add(() -> {
                        for (IClRoomsChangedListener list : new ArrayList<>(participantsListeners)) {
                            list.roomsChanged(new Room[] { next });
                        }
                    });
                }
                break;
            }
        });
    }

    @Override
    public void codeAlone() {
        // Moving ourselves to a freshly generated room ID takes us out of our current room.
        RandomString random = new RandomString(12);
        this.manager.moveParticipantToRoom(this.session.participant.id, random.nextString());
    }

    @Override
    public void makeDriver(String roomID, String id) {
        // The remote call comes first; the local room is then updated right away so the local
        // action does not wait for the server event.
        this.manager.makeDriver(roomID, id);
        //locally: update our room to make the underlying action work
        Room room = getRoomByID(roomID);
        if (room != null) {
            if (room.location != null) {
                // lastDriver is set on the object RoomLocation.copy returns rather than on the
                // existing room.location object.
                room.location = RoomLocation.copy(room.location);
                room.location.lastDriver = id;
            }

            if (this.session.participant.id.equals(id)) {
                //take the pending location update
                RoomLocation pendingChange = this.outgoingLocation.get(roomID);
                if (pendingChange != null) {
                    room.location = pendingChange;
                    this.manager.updateRoomLocation(roomID, pendingChange);
                }

                // Listeners are notified only when we are the new driver.
                RpcWorkerPool.getInstance().add(() -> {
                    List<IClRoomsChangedListener> localListeners;
                    synchronized (participantsListeners) {
                        localListeners = new ArrayList<>(participantsListeners);
                    }

                    for (IClRoomsChangedListener list : localListeners) {
                        list.roomsChanged(new Room[] { room });
                    }
                });
            }
        }
    }

    @Override
    public void moveParticipantToRoom(Room room) {
        this.manager.moveParticipantToRoom(this.session.participant.id, room.id);
    }

    @Override
    public void moveEveryoneToRoom(Room room) {
        // Uses the rooms known at call time; the target room's own participants are skipped, and
        // each other participant is moved with a separate call.
        Room[] allRooms = this.getKnownRooms();
        for (Room next : allRooms) {
            if (next.id.equals(room.id)) {
                continue;
            }

            for (String id : next.participants) {
                this.manager.moveParticipantToRoom(id, room.id);
            }
        }
    }

    @Override
    public void addRoomsChangedListener(IClRoomsChangedListener listener) {
        this.participantsListeners.add(listener);
    }

    @Override
    public void removeRoomsChangedListener(IClRoomsChangedListener listener) {
        this.participantsListeners.remove(listener);
    }

    @Override
    public void addRoomLocationListener(IClRoomLocationListener listener) {
        this.locationListeners.add(listener);
    }

    @Override
    public void removeRoomLocationListener(IClRoomLocationListener listener) {
        this.locationListeners.remove(listener);
    }

    @Override
    public void addReceivedOwnLocationUpdate(IReceivedOwnLocationListener listener) {
        this.receivedOwnListeners.add(listener);
    }

    @Override
    public void removeReceivedOwnLocationUpdate(IReceivedOwnLocationListener listener) {
        this.receivedOwnListeners.remove(listener);
    }

    /**
     * Two empty locations match only if they have the same lastDriver. An empty location never
     * matches a filled one. Filled locations must agree on every field. Example: both empty,
     * lastDriver "p1" vs "p2", gives false; one null and one empty by "p1" gives true, since a
     * null side skips the driver check.
     */
    private boolean isSameLocation(RoomLocation one, RoomLocation other) {
        if (isEmptyLocation(one) || isEmptyLocation(other)) {
            if (one != null && other != null) {
                //if someone else is driving, empty means empty.
                if (!Objects.equal(one.lastDriver, other.lastDriver)) {
                    return false;
                }
            }
            return isEmptyLocation(one) == isEmptyLocation(other);
        }

        //if neither are empty, check them all, including lastDriver.
        return Objects.equal(one.location, other.location)
                && Objects.equal(one.selection, other.selection)
                && one.middleLine == other.middleLine
                && one.dirty == other.dirty
                && Objects.equal(one.lastDriver, other.lastDriver);
    }

    private boolean isEmptyLocation(RoomLocation one) {
        return one == null || one.location == null;
    }
}
