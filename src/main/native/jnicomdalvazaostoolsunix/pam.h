// Password check through PAM, shared by Unix.checkLogin and ostools.Process.exec as a user.
#ifndef OSTOOLSUNIX_PAM_H
#define OSTOOLSUNIX_PAM_H

#include <string>

namespace ostoolsunix {

// The PAM service used when the caller names none.
extern const char* const defaultService;

// Authenticates user with password through the PAM service (defaultService if empty) and checks
// that the account may be used. Returns an empty string, or the reason of the refusal.
std::string authenticate(const std::string& user, const std::string& password, const std::string& service);

}  // namespace ostoolsunix

#endif
