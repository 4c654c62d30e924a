package exa.io2;

import org.apache.commons.lang.ArrayUtils;

/**
 * Field variable set
 */
public class HTTPVariableSet {

  /** offsets of keys in bytes array **/
  private int[] keyOffsets;

  /** offsets of values in bytes array **/
  private int[] valueOffsets;
  
  /** offsets of mime type in bytes array **/
  private int[] mimeOffsets;

  /** key and value data **/
  private byte[] bytes;

  /** Origin of variables **/
  private int[] origins;

  /**
   * Get key of the array at index 'i'
   */
  public String getKey(int i) {
    // Entry i spans key [keyOffsets[i], valueOffsets[i]), value [valueOffsets[i], mimeOffsets[i])
    // and mime [mimeOffsets[i], keyOffsets[i+1]). For example, with offsets 0, 3, 5, 9 the key is
    // bytes 0-2. Strings decode with the platform default charset.
    return new String(bytes, keyOffsets[i], valueOffsets[i] - keyOffsets[i]);
  }

  /**
   * Get value of the array at index 'i'
   */
  public String getValue(int i) {
    return new String(bytes, valueOffsets[i], mimeOffsets[i] - valueOffsets[i]);
  }
  
  /**
   * Get value bytes of the array at index 'i'
   */
  public byte[] getBytes(int i) {
    // This returns a new array, and the end index is exclusive.
    return ArrayUtils.subarray(bytes, valueOffsets[i], mimeOffsets[i]);
  }
  
  /**
   * Get origin of the array at index 'i'
   */
  public HTTPVariable.Origin getOrigin(int i) {
    return HTTPVariable.Origin.values()[origins[i]];
  }

  /**
   * Get mime type of the array at index 'i'
   */
  public String getMime(int i) {
    // Reads keyOffsets[i + 1], so keyOffsets needs one more entry than size().
    return new String(bytes, mimeOffsets[i], keyOffsets[1 + i] - mimeOffsets[i]);
  }
  
  /**
   * Get the size of the array
   */
  public int size() {
    return origins.length;
  }
}
