package exa.io2;

import java.io.Closeable;
import java.net.SocketTimeoutException;

/** Interface of a Server which holds a bunch of client Connections. */
public interface Server<C extends Connection<?, ?>> extends Selectable, Closeable
{
    /** Return the server address. */
    String address();

    /** Return the server port number. */
    int port();

    /** Accept a connection and set its parameters. */
    C accept(int timeout, long bufferSize) throws SocketTimeoutException;

    /** Accept a connection with its default parameters. */
    C accept() throws SocketTimeoutException;
}
