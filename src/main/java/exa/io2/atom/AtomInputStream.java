/*
 * Reads atoms from a stream through StreamDecoder, and can split an atom into key and value. Each
 * atom is a ref32 length prefix followed by that many bytes. Inside an atom, a ref32 key length
 * comes first, then the key, with the remaining bytes forming the value. An EOFException yields
 * null or false, while negative or overlong lengths raise IOException.
 */
package exa.io2.atom;

import com.dalvaza.io.StreamDecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.ArrayUtils;

/**
 * Java equivalent of exa::io2::AtomInputStream
 */
public class AtomInputStream implements AbstractAtomInputStream {
  private StreamDecoder streamDecoder;

  public AtomInputStream(InputStream in) {
    streamDecoder = new StreamDecoder(in);
  }

  @Override
  public void close() throws IOException {
    streamDecoder.close();
  }

  /**
   * An offset-based view of a KV inside a reused array; keyLenBytes lives here so each decode
   * avoids an allocation.
   */
  public static class OptimizedKV {
    public byte[] buffer;
    public int keyOffset;
    public int keyLen;
    public int valueOffset;
    public int valueLen;
    final StreamDecoder.MutableInteger keyLenBytes =
        new StreamDecoder.MutableInteger();
  }

  private static void checkLength(int length, int available) throws IOException {
    // available is Integer.MAX_VALUE for a whole atom, or the bytes left after the key prefix for
    // a key.
    if (length < 0 || length > available) {
      throw new IOException("Invalid length in atom stream: " + length);
    }
  }

  public boolean fetchKV(byte[] buffer, OptimizedKV kv) throws IOException {
    try {
      int atomLength = streamDecoder.readRef32();
      checkLength(atomLength, Integer.MAX_VALUE);
      // The caller's array is reused when large enough and replaced otherwise, so results must be
      // read through kv.buffer.
      if (atomLength > buffer.length) {
        buffer = new byte[atomLength];
      }
      int off = 0;
      // A read may return fewer bytes than asked, so the loop runs until the atom is full or the
      // stream ends.
      while (off != atomLength) {
        int read = streamDecoder.read(buffer, off, atomLength - off);
        if (read == -1) {
          throw new EOFException();
        }
        off += read;
      }

      kv.buffer = buffer;
      // keyLenBytes gets the prefix size, which is where the key starts; e.g. a 10-byte atom with
      // a 1-byte prefix decoding to 3 has key 1..3, value 4..9 and valueLen 6.
      kv.keyLen = StreamDecoder.decodeRef32(kv.buffer, 0, kv.keyLenBytes);
      kv.keyOffset = kv.keyLenBytes.intValue();
      checkLength(kv.keyLen, atomLength - kv.keyOffset);
      int keyEnd = kv.keyOffset + kv.keyLen;
      // The value ends at atomLength, not at the buffer's end, since a reused buffer may be
      // longer.
      kv.valueLen = atomLength - (keyEnd);
      kv.valueOffset = keyEnd;

      return true;
    } catch (EOFException eof) {
      return false;
    }
  }

  @Override
  public byte[] fetchAtom() throws IOException {
    try {
      int atomLength = streamDecoder.readRef32();
      checkLength(atomLength, Integer.MAX_VALUE);
      byte[] atom = new byte[atomLength];
      int off = 0;
      while (off != atomLength) {
        int read = streamDecoder.read(atom, off, atomLength - off);
        if (read == -1) {
          throw new EOFException();
        }
        off += read;
      }

      return atom;
    } catch (EOFException eof) {
      return null;
    }
  }

  @Override
  public boolean fetchKV(KV kv) throws IOException {
    // Unlike the overload above, key and value are copied into new arrays.
    byte[] atom = fetchAtom();
    if (atom == null) {
      return false;
    }

    StreamDecoder.MutableInteger keyLenBytes = new StreamDecoder.MutableInteger();
    kv.keyLen = StreamDecoder.decodeRef32(atom, 0, keyLenBytes);
    checkLength(kv.keyLen, atom.length - keyLenBytes.intValue());
    int keyEnd = keyLenBytes.intValue() + kv.keyLen;
    kv.key = ArrayUtils.subarray(atom, keyLenBytes.intValue(), keyEnd);
    kv.valueLen = atom.length - keyEnd;
    kv.value = ArrayUtils.subarray(atom, keyEnd, atom.length);

    return true;
  }
}
