/*
 * Mutable record of the last upload: whether it can be resumed, when it ran, and a free-form
 * status string.
 */
package user;

import java.util.Date;

/**
 * Last load status
 * Store last upload timestamp, status and object resumability
 */
public class ResumableStatus {
    private boolean bResumable = false;
    private Date    lastUpload = null;
    private String  status     = null;
    
    private ResumableStatus(boolean resume, Date lasttime) {
        bResumable = resume;
        lastUpload = lasttime;
    }
    
    /**
     * A new instance is not resumable, and its time and status stay null until they are set.
     */
    public ResumableStatus() {
        bResumable = false;
    }
    
    public boolean getResumable() {
        return bResumable;
    }
    
    public void setResumable(boolean resume) {
        bResumable = resume;
    }
    
    public Date getLastUploadTime() {
        return lastUpload;
    }
    
    public void setLastUploadTime(Date lasttime) {
        lastUpload = lasttime;
    }
    
    public String getLastStatus() {
        return status;
    }
    
    public void setLastStatus(String s) {
        status = s;
    }
}
