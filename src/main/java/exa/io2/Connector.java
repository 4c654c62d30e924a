package exa.io2;

import java.io.IOException;

/**
 * \brief Interface for classes representing a peer with which to establish a connection.
 *
 * Peers can be anything from a specific host/port tuple to any other information allowing to establish a connection.
 * In the case of custom implementation, this latter could mean anything.
 */
public interface Connector<C extends Connection<?, ?>> {
  /**
   * The parameters are passed per connection. connect() leaves the choice of these values to the
   * implementation.
   */
  C connect(int timeout, long bufferSize) throws IOException;
  C connect() throws IOException;
}
