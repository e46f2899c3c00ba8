/*
 * A serializable composite key whose equality and hash both depend on the pair of tranKey and
 * direction.
 */
package com.galrotia.pcftc.db;

import java.io.Serializable;

/**
 * Primary key of a PCR_FILE_HIST row: the hub's process id and the transfer direction.
 */
public class FileHistoryId implements Serializable
{
    private Long tranKey;
    private Integer direction;

    public Long getTranKey() { return tranKey; }
    public void setTranKey(Long tranKey) { this.tranKey = tranKey; }
    public Integer getDirection() { return direction; }
    public void setDirection(Integer direction) { this.direction = direction; }

    public boolean equals(Object other)
    {
        // The instanceof test also rejects null.
        if (!(other instanceof FileHistoryId)) { return false; }
        FileHistoryId id = (FileHistoryId)other;
        // Objects.equals makes two keys with null fields compare equal.
        return java.util.Objects.equals(tranKey, id.tranKey) && java.util.Objects.equals(direction, id.direction);
    }

    public int hashCode()
    {
        // Built from the same two fields as equals, so equal keys hash alike.
        return java.util.Objects.hash(tranKey, direction);
    }
}
