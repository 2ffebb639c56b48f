/*
 * Shared constants: recovery option codes 0 to 5, version strings, a default thread count, bulk
 * batch limits, and selection status codes where -1 means unspecified.
 */
package user;

public class CONSTANTS {
    // Recovery options
    public final static int RECOVERY_OPTION_NOTSET    = 0;
    public final static int RECOVERY_OPTION_OVERWRITE = 1;
    public final static int RECOVERY_OPTION_APPEND    = 2;
    public final static int RECOVERY_OPTION_UPDATE    = 3;
    public final static int RECOVERY_OPTION_CSV       = 4;
    public final static int RECOVERY_OPTION_CLEAN     = 5;
    
    public final static String API_VERSION            = "39.0";
    public final static String PROGRAM_VERSION        = "1.0";
    public final static int    DEFAULT_BULK_JOB_THREAD = 4;
    public final static int CURRENT_UPLOADTOOL_VERSION                  = 1;
    
    /**
     * A batch is capped both by size, 10,000,000 bytes in decimal and not 10 × 1024 × 1024, and by
     * count, 10,000 records.
     */
    public final static int BULK_API_MAX_BYTES_PER_BATCH = 10000000; // 10M = 10000K
    public final static int BULK_API_MAX_ROWS_PER_BATCH  = 10000; // max 10000 records in a batch
    
    public final static int SELECT_STATUS_UNSPECFIED = -1;
    public final static int SELECT_STATUS_UNSELECTED = 0;
    public final static int SELECT_STATUS_SELECTED   = 1;
    public final static int SELECT_STATUS_PARTIALSELECTED = 2;
}
