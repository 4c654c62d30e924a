/*
 * A ByteWriter feeding an HTTPConnection, holding that connection and initialized natively with a
 * buffer size.
 */
package exa.io2;

final class HTTPByteWriter extends ByteWriter {
    HTTPByteWriter(HTTPConnection conn, long bufferSize) {
        this.conn = conn;
        init(conn, bufferSize);
    }


    private native void init(HTTPConnection conn, long bufferSize);
    private HTTPConnection conn;
}
