/*
 * Verifies Ed25519 signatures over a message with a 32-byte public key, using BigInteger
 * arithmetic modulo 2^255 - 19. verify decodes the public key and the signature's first half into
 * curve points through decode, which rebuilds x from y with recoverX. It then reads the second
 * half as the scalar s and hashes R, key and message with SHA-512 into h. Finally it compares s·B
 * with R + h·A using mul, add and same. Malformed input or any thrown exception yields false
 * rather than an error.
 */
package com.valderix.app;

import java.math.BigInteger;
import java.security.MessageDigest;

final class RLOtaEd25519 {
  private static final BigInteger ZERO = BigInteger.ZERO;
  private static final BigInteger ONE = BigInteger.ONE;
  private static final BigInteger TWO = BigInteger.valueOf(2);
  /**
   * Field prime p = 2^255 - 19; coordinates produced by reduce lie in [0, p).
   */
  private static final BigInteger prime = ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
  /**
   * Order of the base point's subgroup; verify rejects an s at or above it and reduces h by it.
   */
  private static final BigInteger order = ONE.shiftLeft(252).add(new BigInteger("27742317777372353535851937790883648493"));
  /**
   * Curve constant d = -121665/121666 mod p.
   */
  private static final BigInteger curveD = BigInteger.valueOf(-121665)
    .multiply(BigInteger.valueOf(121666).modInverse(prime)).mod(prime);
  /**
   * A square root of -1 mod p, used by recoverX when the first candidate root squares to -uv
   * instead of uv.
   */
  private static final BigInteger SQRT_M1 = TWO.modPow(prime.subtract(ONE).shiftRight(2), prime);
  // Points are held in extended coordinates (X, Y, Z, T).
  private static final BigInteger[] basePoint;

  static {
    // The base point has y = 4/5 mod p and even x (sign bit 0).
    BigInteger baseY = BigInteger.valueOf(4)
      .multiply(BigInteger.valueOf(5).modInverse(prime)).mod(prime);
    BigInteger baseX = recoverX(baseY, 0);
    basePoint = new BigInteger[] { baseX, baseY, ONE, baseX.multiply(baseY).mod(prime) };
  }

  private RLOtaEd25519() {}

  private static BigInteger reduce(BigInteger value) {
    return value.mod(prime);
  }

  /**
   * Adds two points with the a = -1 twisted Edwards formula in extended coordinates; it also
   * doubles when both arguments are the same point. Results keep an arbitrary Z, so compare them
   * with same rather than by value.
   */
  private static BigInteger[] add(BigInteger[] pointA, BigInteger[] pointB) {
    final BigInteger aTerm = reduce(pointA[1].subtract(pointA[0]).multiply(pointB[1].subtract(pointB[0])));
    final BigInteger bTerm = reduce(pointA[1].add(pointA[0]).multiply(pointB[1].add(pointB[0])));
    final BigInteger cTerm = reduce(TWO.multiply(pointA[3]).multiply(pointB[3]).multiply(curveD));
    final BigInteger dTerm = reduce(TWO.multiply(pointA[2]).multiply(pointB[2]));

    final BigInteger e = bTerm.subtract(aTerm);
    final BigInteger f = dTerm.subtract(cTerm);
    final BigInteger g = dTerm.add(cTerm);
    final BigInteger h = bTerm.add(aTerm);

    return new BigInteger[] {
      reduce(e.multiply(f)),
      reduce(g.multiply(h)),
      reduce(f.multiply(g)),
      reduce(e.multiply(h))
    };
  }

  private static BigInteger[] mul(BigInteger scalar, BigInteger[] point) {
    // Starts from the neutral point (0, 1) with Z = 1, so a zero scalar returns it unchanged.
    BigInteger[] result = new BigInteger[] { ZERO, ONE, ONE, ZERO };
    BigInteger value = scalar;
    BigInteger[] base = point;

    // Double-and-add scalar multiplication
    while (value.signum() > 0) {
      if (value.testBit(0)) {
        result = add(result, base);
      }
      base = add(base, base);
      value = value.shiftRight(1);
    }

    return result;
  }

  /**
   * Compares projectively: x1/z1 == x2/z2 is tested as x1·z2 - x2·z1 ≡ 0, which needs no inverse;
   * T is not compared.
   */
  private static boolean same(BigInteger[] p1, BigInteger[] p2) {
    final BigInteger xDelta = reduce(p1[0].multiply(p2[2]).subtract(p2[0].multiply(p1[2])));
    if (xDelta.signum() != 0) {
      return false;
    }

    final BigInteger yDelta = reduce(p1[1].multiply(p2[2]).subtract(p2[1].multiply(p1[2])));
    return yDelta.signum() == 0;
  }

  /**
   * Solves x^2 = (y^2 - 1)/(d·y^2 + 1) mod p; returns null when y is out of range or no root
   * exists.
   */
  private static BigInteger recoverX(BigInteger y, int signBit) {
    if (y.compareTo(prime) >= 0) {
      return null;
    }

    final BigInteger ySquared = y.multiply(y);
    final BigInteger u = reduce(ySquared.subtract(ONE));
    final BigInteger v = reduce(curveD.multiply(y).multiply(y).add(ONE));
    final BigInteger uv = reduce(u.multiply(v.modInverse(prime)));

    if (uv.signum() == 0) {
      // x = 0 has no negative form, so a set sign bit cannot be honoured.
      return signBit == 0 ? ZERO : null;
    }

    // Candidate root (uv)^((p+3)/8); since p ≡ 5 mod 8, its square is either uv or -uv.
    BigInteger x = uv.modPow(prime.add(BigInteger.valueOf(3)).shiftRight(3), prime);
    if (reduce(x.multiply(x).subtract(uv)).signum() != 0) {
      x = reduce(x.multiply(SQRT_M1));
    }
    if (reduce(x.multiply(x).subtract(uv)).signum() != 0) {
      return null;
    }
    // Picks the root whose low bit equals signBit; for example an odd x with signBit 0 becomes p -
    // x.
    return (x.testBit(0) ? 1 : 0) != signBit ? prime.subtract(x) : x;
  }

  private static BigInteger fromLittleEndian(final byte[] bytes, final int offset, final int length) {
    // Extra leading zero byte keeps the value non-negative
    byte[] reversed = new byte[length + 1];
    for (int i = 0; i < length; i++) {
      reversed[length - i] = bytes[offset + i];
    }
    return new BigInteger(reversed);
  }

  /**
   * Reads a 32-byte little-endian encoding: the top bit of byte 31 holds x's sign and the
   * remaining 255 bits hold y.
   */
  private static BigInteger[] decode(final byte[] bytes, final int offset) {
    byte[] encoded = new byte[32];
    System.arraycopy(bytes, offset, encoded, 0, 32);

    final byte high = encoded[31];
    encoded[31] = (byte) (high & 0x7F);
    final BigInteger y = fromLittleEndian(encoded, 0, 32);
    final BigInteger x = recoverX(y, (high >> 7) & 1);
    if (x == null) {
      return null;
    }

    return new BigInteger[] { x, y, ONE, reduce(x.multiply(y)) };
  }

  static boolean verify(final byte[] signature, final byte[] message, final byte[] publicKey) {
    try {
      if (signature == null || message == null || publicKey == null
        || signature.length != 64 || publicKey.length != 32) {
        return false;
      }

      BigInteger[] publicPoint = decode(publicKey, 0);
      if (publicPoint == null) {
        return false;
      }

      BigInteger[] rPoint = decode(signature, 0);
      if (rPoint == null) {
        return false;
      }

      BigInteger s = fromLittleEndian(signature, 32, 32);
      if (s.compareTo(order) >= 0) {
        return false;
      }

      MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
      sha512.update(signature, 0, 32);
      sha512.update(publicKey);
      sha512.update(message);
      // The 64-byte digest is read little-endian and reduced modulo the order to give h.
      BigInteger h = fromLittleEndian(sha512.digest(), 0, 64).mod(order);

      // Valid when s*B == R + h*A
      return same(mul(s, basePoint), add(rPoint, mul(h, publicPoint)));
    } catch (Throwable ignored) {
      return false;
    }
  }
}
