/*
 * Mutable holder for one object's recovery progress: a stage from NONE to FINISHED, plus a
 * selected value and a row count. fromInt turns stored integers back into a stage.
 */
package user;

/**
 * Status of mapped object recovery.
 */
public class RecoveryStatus {

    /**
     * Declaration order sets the ordinals 0 to 4 that fromInt maps from, so reordering the
     * constants changes what stored integers mean.
     */
    public enum RECOVERY_STATUS {
        NONE, STARTED, PROCESSING, UPLOADED, FINISHED;
    }
    
    private RECOVERY_STATUS status   = RECOVERY_STATUS.NONE;
    private int             rowCount = 0;
    private int             selected = 0;
    
    public RecoveryStatus() {
    }
    
    public RecoveryStatus(RECOVERY_STATUS st, int sel, int rows) {
         status = st;
         selected = sel;
         rowCount = rows;
    }
    
    public void setStatus(RECOVERY_STATUS st) {
        status = st;
    }
    
    public RECOVERY_STATUS getStatus() {
        return status;
    }
    
    public int getRowCount() {
        return rowCount;
    }
    
    public void setRowCount(int rows) {
        rowCount = rows;
    }
    
    public int getSelected() {
        return selected;
    }
    
    public void setSelected(int sel) {
        selected = sel;
    }
    
    public static RECOVERY_STATUS fromInt(int nStatus) {
        // Out-of-range values fall back to NONE instead of throwing; 2 gives PROCESSING, while -1
        // or 7 gives NONE.
        if (nStatus < RECOVERY_STATUS.NONE.ordinal() || nStatus > RECOVERY_STATUS.FINISHED.ordinal())
            return RECOVERY_STATUS.NONE;
        return RECOVERY_STATUS.values()[nStatus];
    }
}
