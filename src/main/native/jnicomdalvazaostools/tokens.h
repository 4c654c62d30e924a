// The user and group tokens of ostools on Unix: "user:<uid>", "group:<gid>", and "other" for
// everybody else in an ACL.
#ifndef OSTOOLS_TOKENS_H
#define OSTOOLS_TOKENS_H

#include <string>
#include <sys/types.h>

namespace ostools {

inline std::string userToken(uid_t uid) { return "user:" + std::to_string(uid); }
inline std::string groupToken(gid_t gid) { return "group:" + std::to_string(gid); }

}  // namespace ostools

#endif
