// Natives of exa.io2.SelectEvent: an event that Selector.select waits on, set by fire() and
// cleared by cancel() (an eventfd, readable while set).
#include "net.h"
#include "exa_io2_SelectEvent.h"

#include <sys/eventfd.h>
#include <unistd.h>

using namespace io2;

namespace {

class Event : public gni::Object, public Selectable {
public:
    Event() : fd(eventfd(0, EFD_CLOEXEC | EFD_NONBLOCK)) {
        if (fd < 0) throwErrno("eventfd");
    }
    ~Event() { ::close(fd); }
    int pollFd() override { return fd; }
    void fire() { uint64_t one = 1; (void)!::write(fd, &one, sizeof one); }
    void cancel() { uint64_t n; (void)!::read(fd, &n, sizeof n); }

private:
    int fd;
};

Event* event(JNIEnv* env, jobject self) {
    auto* e = dynamic_cast<Event*>(gni::getObject(env, self));
    if (e == nullptr) throw Error("event is destroyed", "java/lang/IllegalStateException");
    return e;
}

}  // namespace

extern "C" {

JNIEXPORT void JNICALL Java_exa_io2_SelectEvent_init(JNIEnv* env, jobject self) {
    guard(env, [&] { gni::setObject(env, self, new Event()); });
}

JNIEXPORT void JNICALL Java_exa_io2_SelectEvent_fire(JNIEnv* env, jobject self) {
    guard(env, [&] { event(env, self)->fire(); });
}

JNIEXPORT void JNICALL Java_exa_io2_SelectEvent_cancel(JNIEnv* env, jobject self) {
    guard(env, [&] { event(env, self)->cancel(); });
}

}
