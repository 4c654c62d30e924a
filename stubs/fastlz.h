/* Stub standing in for the FastLZ library (which has no Debian package): a small LZ77 block codec
   with FastLZ's two calls and the block layout of FastLZ level 1, built into libjniexaio2. */
#ifndef STUB_FASTLZ_H
#define STUB_FASTLZ_H

#ifdef __cplusplus
extern "C" {
#endif

/* Compresses length bytes; output must hold at least length + length / 32 + 66 bytes.
   Returns the compressed size. */
int fastlz_compress(const void* input, int length, void* output);

/* Decompresses a block made by fastlz_compress into at most maxout bytes.
   Returns the decompressed size, or 0 if the block is corrupt or does not fit. */
int fastlz_decompress(const void* input, int length, void* output, int maxout);

#ifdef __cplusplus
}
#endif

#endif
