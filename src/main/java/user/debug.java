/*
 * Static tracing to the root logger at INFO level, active only while the system property
 * user.debug equals "on" in any letter case. The property is read on every call, so tracing can be
 * switched on or off at run time. Each message gets a ">>> " prefix and is cut to 65,536
 * characters.
 */
package user;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class debug {
  private final static Logger LOG = Logger.getLogger("");
  public final static int        DEBUG_MESSAGE_MAX_LENGTH = 65536;
  
  public static void trace(boolean yesno) {
    trace( yesno?"Yes":"No");
  }

  public static void trace(String message) {
    if (isTraceMode() && message != null ) {
        LOG.log(Level.INFO, ">>> "+message.substring(0, Math.min( message.length(), DEBUG_MESSAGE_MAX_LENGTH)));
    }
  }

  /**
   * Logs the message, or toString when the message is null, then each stack frame as its own
   * record.
   */
  public static void trace(Exception e) {
    if (e.getMessage() != null) {
       trace(e.getMessage());
    } 
    else {
       trace(e.toString());
    }
    StackTraceElement[] stacks = e.getStackTrace();
    for (StackTraceElement stackitem: stacks) {
       trace(stackitem.toString());
    }
  }
  
  public static boolean  isTraceMode() {
      return System.getProperty("user.debug")!= null && System.getProperty("user.debug").equalsIgnoreCase("on");
  }
  
  public static void main(String[] args) {
    debug.trace("Test debug output information.");
  }
}
