/*
 * Session participant whose equality is tuned for comparing snapshots. Id, name and control must
 * match exactly. Location and following may be null on either side. Followers are compared only by
 * length, with null treated as empty.
 */
package com.privavik.codetogether.apis.structs;

import com.google.common.base.Objects;

public class Participant {
	public String id;
	public String session;
	public String name;
	public String location;
	public String following;
	public Participant[] followers;
	public boolean control;
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Participant)) { 
			return false;
		}
		
		Participant o = (Participant) obj;
		// Expects id and name to be non-null on the other participant.
		if (!o.id.equals(this.id)
				|| !o.name.equals(this.name)
				|| !(o.control == this.control)) {
			return false;
		}
		
		if (!Objects.equal(this.location,o.location)) {
			return false;
		}

		if (!Objects.equal(this.following,o.following)) {
			return false;
		}

		// Both null counts as equal. The next two checks treat a null array like an empty one.
		if ((this.followers == null) && (o.followers == null)) {
			return true;
		}
		// special treatment for empty following (null) vs. empty array
		if ((this.followers != null) && (o.followers == null)) {
			return this.followers.length == 0;
		}
		if ((o.followers != null) && (this.followers == null)) {
			return o.followers.length == 0;
		}
		
		// Only the counts are compared, so followers [a] and [b] are considered equal.
		if (o.followers.length != this.followers.length) {
			return false;
		}

		return true;
	}
	
	@Override
	public int hashCode() {
		// The hash leaves out following and followers, which keeps it consistent with equals.
		// Requires id and name to be non-null.
		return id.hashCode() * 17 +
			   name.hashCode() * 13 +
			   (location != null ? location.hashCode() : 0) * 7 +
			   (control ? 1 : 0); 
	}
	
	/**
	 * Matches on id and name only, so the same user with a different control flag or location
	 * still matches. A null argument returns false.
	 */
	public boolean sameUser(Participant controlledBy) {
		if (controlledBy == null) {
			return false;
		}
		return this.id.equals(controlledBy.id) && this.name.equals(controlledBy.name);
	}
}
