package unnamed;

/**
 * Identifies one content item by its content type (8 offer, 2 blog post, 0 and 6 campaigns, 9
 * review prompt) and its id.
 */
public final class TypedId {
    public int type;
    public long id;

    public TypedId(int type, long id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TypedId)) {
            return false;
        }
        TypedId o = (TypedId) other;
        return type == o.type && id == o.id;
    }

    @Override
    public int hashCode() {
        // Folds the long id's high 32 bits into its low ones and mixes in the type, so equal keys,
        // which match on both fields, hash alike.
        return 31 * type + (int) (id ^ (id >>> 32));
    }

    /** The key as path text, for example "/8/20001" for offer 20001. */
    public String getPath() {
        return "/" + type + "/" + id;
    }
}
