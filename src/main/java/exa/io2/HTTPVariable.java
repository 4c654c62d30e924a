package exa.io2;

public class HTTPVariable {

  /**
   * getOrigin indexes these constants by the integer in origin, so their order must match it: 0 is
   * Unknown and 6 is Post.
   */
  public static enum Origin {
    Unknown,
    Cookie,
    Env,
    Get,
    Http,
    Internal,
    Post
  };

  /** Variable key (name) **/
  public String key;

  /** String value of the variable, if present. Can be null if bufVal is used **/
  public String strVal;

  /** Byte[] value of the variable if present. Can be null if strVal is used **/
  public byte[] bufVal;

  /** Mime Type of the variable if present. Will be null if no Content-Type was found in the header **/
  public String mime;

  /** Origin of the variable **/
  int origin;

  /**
   * Get the origin of the current variable (@see HTTPVariable.Origin)
   */
  public Origin getOrigin() {
    // Throws ArrayIndexOutOfBoundsException if origin is outside 0..6.
    return Origin.values()[origin];
  }
}
