/* Stub standing in for the FastLZ library (which has no Debian package): a small LZ77 block codec
   with FastLZ's two calls and the block layout of FastLZ level 1 (literal runs of 1..32 bytes
   with a control byte below 32; matches of 3..264 bytes at distances up to 8192, with a 3-bit
   length code, an optional length byte and a 13-bit distance). Greedy matching through a hash
   table of 3-byte sequences. */
#include "fastlz.h"

#include <stdint.h>
#include <string.h>

#define HASH_BITS 13
#define MAX_DISTANCE 8192
#define MAX_LEN 264

static uint32_t hash3(const uint8_t* p) {
    uint32_t v = p[0] | p[1] << 8 | p[2] << 16;
    return (v * 2654435761u) >> (32 - HASH_BITS);
}

static uint8_t* literals(uint8_t* op, const uint8_t* p, int n) {
    while (n > 0) {
        int k = n < 32 ? n : 32;
        *op++ = (uint8_t)(k - 1);
        memcpy(op, p, k);
        op += k, p += k, n -= k;
    }
    return op;
}

int fastlz_compress(const void* input, int length, void* output) {
    const uint8_t* in = (const uint8_t*)input;
    uint8_t* op = (uint8_t*)output;
    int table[1 << HASH_BITS];
    int ip = 0, anchor = 0;
    for (int i = 0; i < (1 << HASH_BITS); i++) table[i] = -1;
    while (ip + 3 <= length) {
        uint32_t h = hash3(in + ip);
        int ref = table[h];
        table[h] = ip;
        int distance = ip - ref;
        if (ref < 0 || distance > MAX_DISTANCE || memcmp(in + ref, in + ip, 3) != 0) {
            ip++;
            continue;
        }
        int len = 3;
        while (ip + len < length && len < MAX_LEN && in[ref + len] == in[ip + len]) len++;
        op = literals(op, in + anchor, ip - anchor);
        int d = distance - 1;
        if (len < 9) {
            *op++ = (uint8_t)((len - 2) << 5 | d >> 8);
        } else {
            *op++ = (uint8_t)(7 << 5 | d >> 8);
            *op++ = (uint8_t)(len - 9);
        }
        *op++ = (uint8_t)(d & 255);
        ip += len;
        anchor = ip;
    }
    op = literals(op, in + anchor, length - anchor);
    return (int)(op - (uint8_t*)output);
}

int fastlz_decompress(const void* input, int length, void* output, int maxout) {
    const uint8_t* ip = (const uint8_t*)input;
    const uint8_t* end = ip + length;
    uint8_t* out = (uint8_t*)output;
    int op = 0;
    if (length > 0 && (*ip >> 5) != 0) return 0; /* level 1 only */
    while (ip < end) {
        uint32_t ctrl = *ip++;
        if (ctrl < 32) {
            int n = (int)ctrl + 1;
            if (end - ip < n || op + n > maxout) return 0;
            memcpy(out + op, ip, n);
            ip += n, op += n;
        } else {
            int len = (int)(ctrl >> 5) + 2;
            if (len == 9) {
                if (ip >= end) return 0;
                len += *ip++;
            }
            if (ip >= end) return 0;
            int ref = op - 1 - (int)((ctrl & 31) << 8 | *ip++);
            if (ref < 0 || op + len > maxout) return 0;
            for (int i = 0; i < len; i++) out[op + i] = out[ref + i];
            op += len;
        }
    }
    return op;
}
