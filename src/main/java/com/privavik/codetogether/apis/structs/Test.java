/*
 * Test item with id, label, description, parent id and location. The two transient flags are
 * skipped by Java serialization and by default Gson serialization, and they are excluded from
 * equality.
 */
package com.privavik.codetogether.apis.structs;

import com.privavik.eclipse.lsp4j.Location;
import com.google.common.base.Objects;

public class Test {

    public transient boolean file;
    public transient boolean session;

    public String id;
    public String label;
    public String description;
    public String parentId;
    public Location location;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Comparing getClass means an instance of any subclass never equals a plain Test.
        if (o == null || getClass() != o.getClass())
            return false;
        Test test = (Test) o;
        return Objects.equal(id, test.id) &&
               Objects.equal(label, test.label) &&
               Objects.equal(description, test.description) &&
               Objects.equal(parentId, test.parentId) &&
               Objects.equal(location, test.location);
    }

    @Override
    public int hashCode() {
        // The hash omits location, which stays consistent with equals because equal tests agree on
        // the four hashed fields.
        return Objects.hashCode(id, label, description, parentId);
    }
}
