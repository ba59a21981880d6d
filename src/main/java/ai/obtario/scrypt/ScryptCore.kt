package ai.obtario.scrypt

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * scrypt as RFC 7914 defines it: PBKDF2-HMAC-SHA256 spreads the password over p blocks, ROMix
 * (BlockMix over the Salsa20/8 core) mixes each, and PBKDF2 draws the key from the result.
 */
object ScryptCore {
  fun scrypt(password: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, dkLen: Int): ByteArray {
    val blockBytes = 128 * r
    val b = pbkdf2(password, salt, p * blockBytes)
    val x = IntArray(32 * r)
    for (i in 0 until p) {
      ints(b, i * blockBytes, blockBytes).get(x)
      roMix(x, n, r)
      ints(b, i * blockBytes, blockBytes).put(x)
    }
    return pbkdf2(password, b, dkLen)
  }

  private fun ints(bytes: ByteArray, offset: Int, length: Int) =
    ByteBuffer.wrap(bytes, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()

  // PBKDF2-HMAC-SHA256 with one iteration.
  private fun pbkdf2(password: ByteArray, salt: ByteArray, length: Int): ByteArray {
    // HMAC pads a short key with zeros, so an empty password is the same key as one zero byte;
    // SecretKeySpec refuses an empty key.
    val key = if (password.isEmpty()) ByteArray(1) else password
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
    val out = ByteArray(length)
    for (i in 0 until (length + 31) / 32) {
      mac.update(salt)
      val t = mac.doFinal(ByteBuffer.allocate(4).putInt(i + 1).array())
      t.copyInto(out, i * 32, 0, minOf(32, length - i * 32))
    }
    return out
  }

  private fun roMix(x: IntArray, n: Int, r: Int) {
    val size = 32 * r
    val v = IntArray(size * n)
    val y = IntArray(size)
    for (i in 0 until n) {
      x.copyInto(v, i * size)
      blockMix(x, y, r)
    }
    for (i in 0 until n) {
      // Integerify: the first word of the last 64-byte block, mod N (a power of two).
      val j = x[(2 * r - 1) * 16] and (n - 1)
      for (k in 0 until size) x[k] = x[k] xor v[j * size + k]
      blockMix(x, y, r)
    }
  }

  private fun blockMix(b: IntArray, y: IntArray, r: Int) {
    val x = b.copyOfRange((2 * r - 1) * 16, 2 * r * 16)
    for (i in 0 until 2 * r) {
      for (k in 0 until 16) x[k] = x[k] xor b[i * 16 + k]
      salsa8(x)
      // Even blocks go to the first half of the output, odd ones to the second.
      x.copyInto(y, (i / 2 + (i % 2) * r) * 16)
    }
    y.copyInto(b)
  }

  private fun salsa8(b: IntArray) {
    val x = b.copyOf()
    repeat(4) {
      quarter(x, 0, 4, 8, 12); quarter(x, 5, 9, 13, 1); quarter(x, 10, 14, 2, 6); quarter(x, 15, 3, 7, 11)
      quarter(x, 0, 1, 2, 3); quarter(x, 5, 6, 7, 4); quarter(x, 10, 11, 8, 9); quarter(x, 15, 12, 13, 14)
    }
    for (i in 0 until 16) b[i] += x[i]
  }

  private fun quarter(x: IntArray, a: Int, b: Int, c: Int, d: Int) {
    x[b] = x[b] xor (x[a] + x[d]).rotateLeft(7)
    x[c] = x[c] xor (x[b] + x[a]).rotateLeft(9)
    x[d] = x[d] xor (x[c] + x[b]).rotateLeft(13)
    x[a] = x[a] xor (x[d] + x[c]).rotateLeft(18)
  }
}
