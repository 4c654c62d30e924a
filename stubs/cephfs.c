/* Stand-in for libcephfs (Debian libcephfs2) where no Ceph cluster runs: the few calls that
 * src/main/native/jniexaio2fsceph makes, over a local directory that plays the Ceph file system
 * ($CEPHFS_STUB_DIR, default /tmp/cephfs-stub; the monitors and keys set with ceph_conf_set are
 * kept and ignored). Built as target/native/cephstub/libcephfs.so.2 with the soname of the real
 * library, so that a run with LD_LIBRARY_PATH=target/native/cephstub, or a test that loads it
 * first, uses it in place of the real one. Errors are negative errno values, as libcephfs gives. */
#define _FILE_OFFSET_BITS 64
#include <cephfs/libcephfs.h>

#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

struct ceph_mount_info {
  char base[PATH_MAX]; /* the local directory of the mounted root */
  int mounted;
};

struct ceph_dir_result {
  DIR *dir;
};

static int path_of(struct ceph_mount_info *cm, const char *path, char *out) {
  if (!cm->mounted) return -ENOTCONN;
  if (snprintf(out, PATH_MAX, "%s/%s", cm->base, path) >= PATH_MAX) return -ENAMETOOLONG;
  return 0;
}

const char *ceph_version(int *major, int *minor, int *patch) {
  if (major) *major = 16;
  if (minor) *minor = 2;
  if (patch) *patch = 0;
  return "16.2.0-stub";
}

int ceph_create(struct ceph_mount_info **cmount, const char *const id) {
  (void) id;
  *cmount = calloc(1, sizeof(struct ceph_mount_info));
  return *cmount ? 0 : -ENOMEM;
}

int ceph_conf_set(struct ceph_mount_info *cmount, const char *option, const char *value) {
  (void) cmount, (void) value;
  return option ? 0 : -EINVAL;
}

int ceph_mount(struct ceph_mount_info *cmount, const char *root) {
  const char *dir = getenv("CEPHFS_STUB_DIR");
  struct stat st;
  if (!dir || !*dir) dir = "/tmp/cephfs-stub";
  mkdir(dir, 0777);
  if (snprintf(cmount->base, PATH_MAX, "%s/%s", dir, root ? root : "") >= PATH_MAX) return -ENAMETOOLONG;
  if (stat(cmount->base, &st) != 0) return -errno;
  if (!S_ISDIR(st.st_mode)) return -ENOTDIR;
  cmount->mounted = 1;
  return 0;
}

void ceph_shutdown(struct ceph_mount_info *cmount) {
  free(cmount);
}

int ceph_open(struct ceph_mount_info *cmount, const char *path, int flags, mode_t mode) {
  char p[PATH_MAX];
  int r = path_of(cmount, path, p), fd;
  if (r < 0) return r;
  fd = open(p, flags | O_CLOEXEC, mode);
  return fd < 0 ? -errno : fd;
}

int ceph_close(struct ceph_mount_info *cmount, int fd) {
  (void) cmount;
  return close(fd) < 0 ? -errno : 0;
}

int ceph_read(struct ceph_mount_info *cmount, int fd, char *buf, int64_t size, int64_t offset) {
  ssize_t k;
  (void) cmount;
  do k = offset < 0 ? read(fd, buf, size) : pread(fd, buf, size, offset);
  while (k < 0 && errno == EINTR);
  return k < 0 ? -errno : (int) k;
}

int ceph_write(struct ceph_mount_info *cmount, int fd, const char *buf, int64_t size, int64_t offset) {
  ssize_t k;
  (void) cmount;
  do k = offset < 0 ? write(fd, buf, size) : pwrite(fd, buf, size, offset);
  while (k < 0 && errno == EINTR);
  return k < 0 ? -errno : (int) k;
}

int ceph_fsync(struct ceph_mount_info *cmount, int fd, int syncdataonly) {
  (void) cmount;
  return (syncdataonly ? fdatasync(fd) : fsync(fd)) < 0 ? -errno : 0;
}

int ceph_rename(struct ceph_mount_info *cmount, const char *from, const char *to) {
  char a[PATH_MAX], b[PATH_MAX];
  int r = path_of(cmount, from, a);
  if (r < 0 || (r = path_of(cmount, to, b)) < 0) return r;
  return rename(a, b) < 0 ? -errno : 0;
}

int ceph_unlink(struct ceph_mount_info *cmount, const char *path) {
  char p[PATH_MAX];
  int r = path_of(cmount, path, p);
  if (r < 0) return r;
  return unlink(p) < 0 ? -errno : 0;
}

int ceph_rmdir(struct ceph_mount_info *cmount, const char *path) {
  char p[PATH_MAX];
  int r = path_of(cmount, path, p);
  if (r < 0) return r;
  return rmdir(p) < 0 ? -errno : 0;
}

/* Like libcephfs: -EEXIST when the whole path is already there. */
int ceph_mkdirs(struct ceph_mount_info *cmount, const char *path, mode_t mode) {
  char p[PATH_MAX];
  size_t i, start;
  int r = path_of(cmount, path, p), made = 0;
  if (r < 0) return r;
  start = strlen(cmount->base) + 1;
  for (i = start; ; i++) {
    char c = p[i];
    if (c != '/' && c != 0) continue;
    p[i] = 0;
    if (i > start && p[i - 1] != '/') {
      if (mkdir(p, mode) == 0) made = 1;
      else if (errno != EEXIST) return -errno;
    }
    p[i] = c;
    if (c == 0) break;
  }
  return made ? 0 : -EEXIST;
}

int ceph_opendir(struct ceph_mount_info *cmount, const char *name, struct ceph_dir_result **dirpp) {
  char p[PATH_MAX];
  int r = path_of(cmount, name, p);
  DIR *d;
  if (r < 0) return r;
  if (!(d = opendir(p))) return -errno;
  if (!(*dirpp = malloc(sizeof(struct ceph_dir_result)))) {
    closedir(d);
    return -ENOMEM;
  }
  (*dirpp)->dir = d;
  return 0;
}

struct dirent *ceph_readdir(struct ceph_mount_info *cmount, struct ceph_dir_result *dirp) {
  (void) cmount;
  return readdir(dirp->dir);
}

int ceph_closedir(struct ceph_mount_info *cmount, struct ceph_dir_result *dirp) {
  (void) cmount;
  closedir(dirp->dir);
  free(dirp);
  return 0;
}

int ceph_statx(struct ceph_mount_info *cmount, const char *path, struct ceph_statx *stx, unsigned int want,
               unsigned int flags) {
  char p[PATH_MAX];
  struct stat st;
  int r = path_of(cmount, path, p);
  (void) want;
  if (r < 0) return r;
  if (((flags & AT_SYMLINK_NOFOLLOW) ? lstat(p, &st) : stat(p, &st)) < 0) return -errno;
  memset(stx, 0, sizeof(*stx));
  stx->stx_mask = CEPH_STATX_BASIC_STATS;
  stx->stx_mode = st.st_mode;
  stx->stx_nlink = st.st_nlink;
  stx->stx_uid = st.st_uid;
  stx->stx_gid = st.st_gid;
  stx->stx_ino = st.st_ino;
  stx->stx_size = st.st_size;
  stx->stx_blocks = st.st_blocks;
  stx->stx_blksize = st.st_blksize;
  stx->stx_atime = st.st_atim;
  stx->stx_mtime = st.st_mtim;
  stx->stx_ctime = st.st_ctim;
  return 0;
}
