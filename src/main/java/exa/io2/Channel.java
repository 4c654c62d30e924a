package exa.io2;

import java.io.IOException;

/** \brief Interface for objects representing a connection.
 *
 * This interface is implemented both by peer-to-peer and
 * client/server communication channels, and is used to:
 * - Set up the connection.
 * - Set rate limits on the connection it represents.
 * - Obtain a reader or writer to the the connection's byte stream.
 */
public interface Channel extends Connection<ChannelByteReader, ChannelByteWriter> {
  /**
   * \brief Connect to remote.
   */
  void connect(String url) throws IOException;

  /**
   * \brief Set the data rate limit.
   *
   * Limits apply to both stream (@see getWriter and @see getReader).
   * @param bps Rate limit in bytes per second.
   */
  void setRateLimit(long bps);

  /**
   * \brief Set the channel to have the same lifetime as @ref Channel#getReader
   * and @ref Channel#getWriter.
   */
  void setNoDestroy();
}
