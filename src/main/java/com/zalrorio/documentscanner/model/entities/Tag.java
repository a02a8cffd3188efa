package com.zalrorio.documentscanner.model.entities;

/**
 * A document tag. Two tags are equal when their ids are equal, whatever their names or classes
 * (a TagItem equals the Tag it was made from), so list contains/remove find a tag by id.
 */
public class Tag {
    private long mId;
    private String mName;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Tag)) return false;
        return mId == ((Tag) obj).mId;
    }

    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }
}
