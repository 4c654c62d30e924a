/*
 * A ByteReader fed by an HTTPConnection, holding that connection and initialized natively with a
 * buffer size.
 */
package exa.io2;

final class HTTPByteReader extends ByteReader {
    HTTPByteReader(HTTPConnection conn, long bufferSize) {
        this.conn = conn;
        init(conn, bufferSize);
    }


    private native void init(HTTPConnection conn, long bufferSize);
    private HTTPConnection conn;
}
