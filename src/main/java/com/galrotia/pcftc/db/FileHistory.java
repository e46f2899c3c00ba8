/*
 * A mapped entity holding one file-history row, with a composite key, the file name, the two
 * parties, an optional parent key and a timestamp.
 */
package com.galrotia.pcftc.db;

import java.util.Date;

/**
 * One row of PCR_FILE_HIST: a file sent to or received from a trading partner through the hub.
 */
public class FileHistory
{
    /**
     * These values go into FileHistoryId.direction; receive is 1 and send is 2.
     */
    public static final Integer DIRECTION_RECEIVE = 1;
    public static final Integer DIRECTION_SEND = 2;

    /**
     * Composite key made of tranKey and direction, so one tranKey can have both a receive row and
     * a send row.
     */
    private FileHistoryId id;
    private String fileName;
    private String sender;
    private String receiver;
    /**
     * Boxed so the column can be null when a file has no parent transfer.
     */
    private Long tranKeyParent;
    private Date date;

    public FileHistoryId getId() { return id; }
    public void setId(FileHistoryId id) { this.id = id; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender; }
    public String getReceiver() { return receiver; }
    public void setReceiver(String receiver) { this.receiver = receiver; }
    public Long getTranKeyParent() { return tranKeyParent; }
    public void setTranKeyParent(Long tranKeyParent) { this.tranKeyParent = tranKeyParent; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
}
