/*
 * Keeps a local cache of the session's rooms and pushes each change out to three listener sets on
 * the RPC worker pool. The cache is loaded once from the backend room manager, then replaced or
 * patched by incoming room and location events. init must run first: it fetches the manager, loads
 * the rooms and completes the future that getRooms hands out until then. confirmHostRoomLocation
 * sends the host's own editor location upward. A sent location that cannot be applied locally yet
 * is parked in outgoingLocation until roomLocationChanged sees it echoed or makeDriver gives
 * driving to the host. setRooms, roomsChanged and roomLocationChanged are synchronized on the
 * instance; the other methods are not.
 */
package com.privavik.codetogether.services;

import com.privavik.codetogether.apis.IBackendConnection;
import com.privavik.codetogether.apis.IRoomManager;
import com.privavik.codetogether.apis.IRoomService;
import com.privavik.codetogether.apis.structs.Room;
import com.privavik.codetogether.apis.structs.RoomLocation;
import com.privavik.codetogether.apis.structs.RoomsChangedEvent;
import com.privavik.codetogether.comms.RpcWorkerPool;
import com.privavik.codetogether.session.Session;
import com.privavik.codetogether.session.SessionManager;
import com.privavik.codetogether.ui.SessionPermissions;
import com.privavik.codetogether.ui.teams.services.TeamContainer;
import com.privavik.codetogether.ui.teams.services.TeamContainerManager;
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

public class RoomService implements IRoomService {
	IBackendConnection connection;

	private IRoomManager manager;
	/**
	 * Stays null until the first load, which is how the event handlers and getters tell "not
	 * loaded yet" apart from an empty room list.
	 */
	private Room[] rooms;
	/**
	 * Index of rooms by id, rebuilt whenever rooms is replaced; with duplicate ids the last room
	 * in the array wins.
	 */
	private Map<String, Room> roomsByID;
	/**
	 * Completed once, with the first room list; getRooms returns it to callers that ask before the
	 * rooms arrive.
	 */
	private CompletableFuture<Room[]> roomsInitialLoad;
	/**
	 * Listener sets are synchronized, and every dispatch iterates a copy, so a listener can add or
	 * remove listeners while it is being called.
	 */
	private Set<IRoomService.IRoomsChangedListener> participantsListeners = Collections
			.synchronizedSet(new HashSet<>());
	private Set<IRoomService.IRoomLocationListener> locationListeners = Collections
			.synchronizedSet(new HashSet<>());
	private Set<IRoomService.IReceivedOwnLocationListener> receivedOwnListeners = Collections
	        .synchronizedSet(new HashSet<>());
	private EditingService editingService;
	private TeamContainer teamContainer;

	/**
	 * Host locations that were sent to the manager but not yet applied to the room, keyed by room
	 * id; roomLocationChanged removes an entry when its echo arrives.
	 */
	private Map<String, RoomLocation> outgoingLocation = Collections.synchronizedMap(new HashMap<>());

	@Override
	public void init(IBackendConnection connection) {
		this.connection = connection;
		Session session = SessionManager.getInstance().getFor(connection);
		this.teamContainer = TeamContainerManager.getInstance().getFor(session.project);

		roomsInitialLoad = new CompletableFuture<>();

		// Two chained asynchronous steps, so init returns at once. Reconnect is enabled only after
		// the first room list has arrived.
		connection.getService(IRoomManager.class).thenAccept(manager -> {
			this.manager = manager;
			manager.getRooms().thenAccept(rooms -> {
				connection.enableReconnect();

				setRooms(rooms);
				// Completed with this.rooms after setRooms runs, so callers waiting on the future
				// get the same array that getters return.
				roomsInitialLoad.complete(this.rooms);
			});
		});
	}

	@Override
	public void hookEditing(EditingService editingService) {
		this.editingService = editingService;
	}

	@Override
	public void dispose() {
	}

	/**
	 * Listeners are notified on the worker pool, so they run outside this lock.
	 */
	private synchronized void setRooms(Room[] rooms) {
		this.rooms = rooms;
		this.roomsByID = new HashMap<>();
		for (Room next : rooms) {
			roomsByID.put(next.id, next);
		}

		RpcWorkerPool.getInstance().add(() -> {
			for (IRoomService.IRoomsChangedListener next : new ArrayList<>(participantsListeners)) {
				next.roomsChanged(rooms);
			}
		});
	}

	@Override
	synchronized public void roomsChanged(RoomsChangedEvent event) {
		// Events that arrive before the initial load are dropped; the initial load supplies the
		// full list anyway.
		if (this.rooms == null || this.roomsByID == null) {
			return;
		}

		// The host room is read before the list is replaced so that a move or a location change of
		// the host can be detected.
		Room oldHostRoom = getHostRoom();
		this.rooms = event.rooms;
		this.roomsByID.clear();
		Arrays.stream(this.rooms).forEach(next -> this.roomsByID.put(next.id, next));
		Room newHostRoom = getHostRoom();

		// Used only as a holder the lambda can read, because a local captured by a lambda must be
		// effectively final.
		AtomicReference<Room> toNotify = new AtomicReference<Room>();
		// If the host left the map (old room present, new room null), only the full list is
		// reported. Example: the host moves from room A to room B, the ids differ, and B is
		// reported as a location change.
		if (oldHostRoom == null && newHostRoom != null) {
			// host has just been placed on the map
			toNotify.set(newHostRoom);
		} else if (oldHostRoom != null && newHostRoom != null) {
			if (!oldHostRoom.id.equals(newHostRoom.id)
					|| !isSameLocation(oldHostRoom.location, newHostRoom.location)) {
				toNotify.set(newHostRoom);
			}
		}

		RpcWorkerPool.getInstance().add(() -> {
			for (IRoomService.IRoomsChangedListener next : new ArrayList<>(participantsListeners)) {
				// Reads this.rooms when the task runs, which may already be a newer list if
				// another event arrived in the meantime.
				next.roomsChanged(this.rooms);
			}

			Room newRoom = toNotify.get();
			if (newRoom != null) {
				for (IRoomService.IRoomLocationListener next : new ArrayList<>(locationListeners)) {
					next.roomLocationChanged(newRoom);
				}

				if ("host".equals(newRoom.driver())) {
					for (IRoomService.IReceivedOwnLocationListener next : new ArrayList<>(receivedOwnListeners)) {
						next.receivedOwnLocation(newRoom);
					}
				}
			}
		});		
	}

	@Override
	synchronized public void roomLocationChanged(String roomID, RoomLocation roomLocation) {
		if (this.rooms == null || this.roomsByID == null) {
			return;
		}

		// Updates for rooms that are not in the cache are ignored.
		Room match = this.roomsByID.get(roomID);
		if (match == null)
			return;

		// A location whose lastDriver is "host" is the echo of the host's own location. A parked
		// outgoing location for the room takes precedence over the incoming one. With nothing
		// parked, the incoming location is applied only if the room is not already host-driven.
		if (roomLocation != null && roomLocation.lastDriver.equals("host")) {
			RoomLocation sentLocation = outgoingLocation.remove(roomID);
			if (sentLocation == null && (match.location == null || !match.location.lastDriver.equals("host"))) {
                sentLocation = roomLocation;
            }
			if (sentLocation != null) {
			    match.location = sentLocation;
	            RpcWorkerPool.getInstance().add(() -> {
	                for (IRoomService.IRoomLocationListener next : new ArrayList<>(locationListeners)) {
	                    next.roomLocationChanged(match);
	                }
	                
	                for (IRoomService.IRoomsChangedListener next : new ArrayList<>(participantsListeners)) {
	                    next.roomsChanged(new Room[] {match});
	                } 
	            });
			}

			// Called directly under the lock, not on the pool, for every host echo on a known
			// room, even when nothing was applied.
			for (IReceivedOwnLocationListener next : new ArrayList<>(receivedOwnListeners)) {
				next.receivedOwnLocation(match);
			}
			return;
		}

		// In host-only drive mode, locations driven by guests are ignored.
		SessionPermissions.DriveMode driverMode = connection.getPermissions().drive();
		if (driverMode == SessionPermissions.DriveMode.HOST_ONLY) {
			return;
		}

		// do not process the incoming message if we are currently processing a drive
		// change by ourselves
		if (isSameLocation(match.location, roomLocation) || (roomLocation != null && roomLocation.lastDriver.equals("host")))
			return;

		// A null location that differs from the current one clears the room's location.
		match.location = roomLocation;
		RpcWorkerPool.getInstance().add(() -> {
			for (IRoomService.IRoomLocationListener next : new ArrayList<>(locationListeners)) {
				next.roomLocationChanged(match);
			}
			
			for (IRoomService.IRoomsChangedListener next : new ArrayList<>(participantsListeners)) {
				next.roomsChanged(new Room[] {match});
			}
		});
	}

	@Override
	public void participantInviteSent(String inviteFrom, String inviteTo, String destinationRoom) {
	}

	@Override
	public CompletableFuture<Room[]> getRooms() {
		// Once rooms are loaded, returns an already completed future.
		if (this.rooms != null)
			return CompletableFuture.completedFuture(this.rooms);

		return this.roomsInitialLoad;
	}

	@Override
	public Room[] getKnownRooms() {
		if (this.rooms != null)
			return this.rooms;

		// Returns an empty array, not null, before the load.
		return new Room[0];
	}
	
	@Override
	public Room getRoomByID(String roomID) {
		if (this.roomsByID == null)
			return null;
		
		return this.roomsByID.get(roomID);
	}

	@Override
	public Room getHostRoom() {
		if (this.rooms == null)
			return null;

		// Returns the first room whose containsHost is true.
		for (Room room : this.rooms) {
			if (room.containsHost())
				return room;
		}

		return null;
	}

	@Override
	public void emitStillDriving(int maintainInMS) {
		Room room = getHostRoom();
		if (room != null) {
			// confirmHostRoomLocation passes 15000 for maintainInMS.
			manager.driverActive(room.id, "host", maintainInMS);
		}
	}

	@Override
	public void confirmHostRoomLocation(String uri, int middleLine, Range range, boolean dirty) {
		// Runs only after the rooms are loaded. Only the first room that contains the host is
		// handled, because both exits of the loop body return.
		getRooms().thenAccept(rooms -> {
			for (Room next : rooms) {
				if (!next.containsHost())
					continue;

				RoomLocation newLocation = null;

                // Without both a uri and a range the location stays empty (location null).
                // isSameLocation treats it as equal to any other empty location.
                newLocation = new RoomLocation();
                newLocation.roomID = next.id;
                newLocation.lastDriver = "host";
                if (uri != null && range != null) {
                    newLocation.location = uri;
                    newLocation.locationMD5 = FileEditService.uriToMD5(uri);
                    newLocation.selection = range;
                    newLocation.dirty = dirty;
                    newLocation.middleLine = middleLine;
                }

				// Compares against the parked location if there is one, otherwise against the
				// room's current location. If nothing changed, a parked entry is put back so that
				// it stays pending.
				RoomLocation oldLocation = outgoingLocation.remove(next.id);
				if (oldLocation == null)
					oldLocation = next.location;

				if (isSameLocation(oldLocation, newLocation)) {
					if (oldLocation != next.location)
						outgoingLocation.put(next.id, oldLocation);
					return;
				}

				// Runs before next.location can be replaced, so it acts on the file the room
				// showed before this update.
				if (next.containsLocation()) {
					editingService.setCloseWhenDeactivated(next.location.location, false);
				}

				boolean fireEvent = false;
				// The location is applied locally only when the room has none or its last driver
				// was also the host. When someone else drives, the new location is sent but parked
				// in outgoingLocation.
				if (next.location == null || next.location.lastDriver.equals(newLocation.lastDriver)) {
					next.location = newLocation;
					fireEvent = true;
				}

				// While the editing service is handling events, nothing is sent or parked; only
				// the local update and its event can happen.
				if (!editingService.isHandlingEvents()) {
					manager.updateRoomLocation(next.id, newLocation);

					if (!fireEvent) {
						outgoingLocation.put(next.id, newLocation);
					}

					// True only for a non-empty selection: a range whose start differs from its
					// end. A bare caret gives false.
					boolean blockSelection = newLocation.selection != null
							&& !newLocation.selection.getStart().equals(newLocation.selection.getEnd());
					PseudoAloneManager pseudo = editingService.getPseudoAloneManager();
					if (pseudo != null) {
						pseudo.emittingSelection(blockSelection);
					}

					if (fireEvent) {
						emitStillDriving(15000);
					}
				}

				if (fireEvent) {
					RpcWorkerPool.getInstance().add(() -> {
						for (IRoomsChangedListener list : new ArrayList<>(participantsListeners)) {
							list.roomsChanged(new Room[] {next});
						}
					});
				}
				return;
			}
		});
	}

	@Override
	public void moveHostToRoom(Room room) {
		this.manager.moveParticipantToRoom("host", room.id);
	}
	
	@Override
	public void moveEveryoneToRoom(Room room) {
		// Does nothing before init has obtained the manager.
		if (this.manager == null)
			return;
		
		Room[] allRooms = getKnownRooms();
		for (Room next : allRooms) {
			// Participants already in the target room are skipped; every other participant gets
			// one move call.
			if (next.id.equals(room.id))
				continue;
			
			for (String id : next.participants) {
				this.manager.moveParticipantToRoom(id, room.id);
			}
		}
	}

	@Override
	public void codeAlone() {
		RandomString random = new RandomString(12);
		// Moves the host to a newly generated room id.
		this.manager.moveParticipantToRoom("host", random.nextString());
	}
	
	@Override
	public void makeDriver(String roomID, String id) {
		this.manager.makeDriver(roomID, id);
		
		Room room = getRoomByID(roomID);
		if (room != null) {
		    // The local copy is updated at once, so the cache shows the new driver before any
		    // backend event arrives.
		    if (room.location != null) {
		        room.location = RoomLocation.copy(room.location);
		        room.location.lastDriver = id;
		    }
		    
		    if ("host".equals(id)) {
		        // The parked location is read but not removed. The entry stays until
		        // roomLocationChanged receives the echo.
		        RoomLocation pendingChange = this.outgoingLocation.get(roomID);
		        if (pendingChange != null) {
		            room.location = pendingChange;
		            this.manager.updateRoomLocation(roomID, pendingChange);
		        }
				RpcWorkerPool.getInstance().add(() -> {
		            List<IRoomService.IRoomsChangedListener> localListeners;
		            synchronized(participantsListeners) {
		                localListeners = new ArrayList<>(participantsListeners);
		            }

		            for (IRoomService.IRoomsChangedListener list : localListeners) {
		                list.roomsChanged(new Room[] {room});
		            }
				});
		    }
		}
	}

	@Override
	public void addRoomsChangedListener(IRoomsChangedListener listener) {
		this.participantsListeners.add(listener);
	}

	@Override
	public void removeRoomsChangedListener(IRoomsChangedListener listener) {
		this.participantsListeners.remove(listener);
	}

	@Override
	public void addRoomLocationListener(IRoomLocationListener listener) {
		locationListeners.add(listener);
	}

	@Override
	public void removeRoomLocationListener(IRoomLocationListener listener) {
		locationListeners.remove(listener);
	}

	@Override
	public void addReceivedOwnLocationUpdate(IReceivedOwnLocationListener listener) {
		receivedOwnListeners.add(listener);
	}

	@Override
	public void removeReceivedOwnLocationUpdate(IReceivedOwnLocationListener listener) {
		receivedOwnListeners.remove(listener);
	}

	private boolean isSameLocation(RoomLocation one, RoomLocation other) {
		// Two empty locations count as the same only if their lastDriver values match, and this
		// check applies only when both are non-null. One empty and one non-empty location are
		// always different. Example: null compared with a location that has location null and
		// lastDriver "host" is the same.
		if (isEmptyLocation(one) || isEmptyLocation(other)) { // at least one of them has no location
			if (one != null && other != null) {
				if (!Objects.equal(one.lastDriver, other.lastDriver))
					return false;
			}
			return isEmptyLocation(one) == isEmptyLocation(other);
		}

		// roomID and locationMD5 take no part in the comparison.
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
