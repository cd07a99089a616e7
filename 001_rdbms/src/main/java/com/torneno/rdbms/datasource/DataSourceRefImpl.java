/*
 * Immutable value holding a data source's record id, its UUID, or both, and either may be null.
 * Equality and hash code compare both fields, so a ref holding only "abc" does not equal one
 * holding id 7 plus "abc".
 */
package com.torneno.rdbms.datasource;

import com.torneno.type.refs.Ref;
import com.google.common.base.MoreObjects;

import java.util.Objects;

public class DataSourceRefImpl implements DataSourceRef {
    private final Long id;
    private final String uuid;

    public DataSourceRefImpl(String uuid) {
        // Leaves the id null, so getId returns null for a ref built from a UUID alone.
        this(null, uuid);
    }

    public DataSourceRefImpl(Long id) {
        this(id, null);
    }

    public DataSourceRefImpl(Long id, String uuid) {
        this.id = id;
        this.uuid = uuid;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Ref<Long,String> build(Long id, String uuid) {
        // Returns a new instance instead of changing this one, which keeps refs immutable.
        return new DataSourceRefImpl(id, uuid);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("uuid", uuid)
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataSourceRefImpl that = (DataSourceRefImpl) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(uuid, that.uuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, uuid);
    }
}
