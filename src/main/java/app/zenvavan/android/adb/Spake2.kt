/*
 * SPAKE2 over edwards25519 as wireless debugging's pairing runs it (BoringSSL's SPAKE2, the
 * client as "alice", names "adb pair client" / "adb pair server" with their NUL), in plain
 * BigInteger arithmetic. Our message is P* = x·B + w·M, with x a random multiple of eight and w
 * the SHA-512 of the password reduced mod l and moved by multiples of l to a multiple of eight; the
 * peer's Q* is unmasked with w·N, and the key is the SHA-512 of the transcript (each item with
 * its 8-byte little-endian length) ending with x·(Q* − w·N) and the password hash.
 */
package app.zenvavan.android.adb

import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom

internal class Spake2(password: ByteArray) {
    private val passwordHash: ByteArray = MessageDigest.getInstance("SHA-512").digest(password)
    private val passwordScalar: BigInteger
    private val privateKey: BigInteger

    /** Our 32-byte message, sent first. */
    val msg: ByteArray

    init {
        val random = ByteArray(64).also(SecureRandom()::nextBytes)
        privateKey = littleEndian(random).mod(L).shiftLeft(3)
        var w = littleEndian(passwordHash).mod(L)
        var order = L
        for (bit in 0 until 3) {
            if (w.testBit(bit)) w = w.add(order)
            order = order.shiftLeft(1)
        }
        passwordScalar = w
        msg = encode(add(mul(B, privateKey), mul(M, passwordScalar)))
    }

    /** The 64-byte shared key from the peer's message, or null when it is no curve point. */
    fun process(theirMsg: ByteArray): ByteArray? {
        if (theirMsg.size != 32) return null
        val qStar = decode(theirMsg) ?: return null
        val q = add(qStar, negate(mul(N, passwordScalar)))
        val shared = encode(mul(q, privateKey))
        val sha = MessageDigest.getInstance("SHA-512")
        fun put(data: ByteArray) {
            sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(data.size.toLong()).array())
            sha.update(data)
        }
        put(CLIENT_NAME); put(SERVER_NAME); put(msg); put(theirMsg)
        put(shared); put(passwordHash)
        return sha.digest()
    }

    /** A point in extended coordinates (X:Y:Z:T), x = X/Z, y = Y/Z, x·y = T/Z. */
    private class Point(val x: BigInteger, val y: BigInteger, val z: BigInteger, val t: BigInteger)

    companion object {
        private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
        private val D: BigInteger = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P)
        private val D2: BigInteger = D.shiftLeft(1).mod(P)
        private val L: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger("27742317777372353535851937790883648493"))
        private val SQRT_M1: BigInteger = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)
        private val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

        private val CLIENT_NAME = "adb pair client\u0000".toByteArray()
        private val SERVER_NAME = "adb pair server\u0000".toByteArray()

        private val B: Point = decode(hex("5866666666666666666666666666666666666666666666666666666666666666"))!!
        private val M: Point = decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"))!!
        private val N: Point = decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"))!!

        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

        private fun littleEndian(b: ByteArray) = BigInteger(1, b.reversedArray())

        private fun add(a: Point, b: Point): Point {
            val aa = a.y.subtract(a.x).multiply(b.y.subtract(b.x)).mod(P)
            val bb = a.y.add(a.x).multiply(b.y.add(b.x)).mod(P)
            val c = a.t.multiply(D2).multiply(b.t).mod(P)
            val d = a.z.shiftLeft(1).multiply(b.z).mod(P)
            val e = bb.subtract(aa); val f = d.subtract(c); val g = d.add(c); val h = bb.add(aa)
            return Point(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P))
        }

        private fun negate(a: Point) = Point(P.subtract(a.x).mod(P), a.y, a.z, P.subtract(a.t).mod(P))

        private fun mul(a: Point, k: BigInteger): Point {
            var result = IDENTITY
            for (i in k.bitLength() - 1 downTo 0) {
                result = add(result, result)
                if (k.testBit(i)) result = add(result, a)
            }
            return result
        }

        private fun encode(a: Point): ByteArray {
            val zi = a.z.modInverse(P)
            val x = a.x.multiply(zi).mod(P)
            var y = a.y.multiply(zi).mod(P)
            if (x.testBit(0)) y = y.setBit(255)
            val big = y.toByteArray()
            return ByteArray(32) { i -> if (i < big.size) big[big.size - 1 - i] else 0 }
        }

        /** RFC 8032 point decoding; null when the bytes name no point. */
        private fun decode(b: ByteArray): Point? {
            val v = littleEndian(b)
            val sign = v.testBit(255)
            val y = v.clearBit(255).mod(P)
            val yy = y.multiply(y).mod(P)
            val u = yy.subtract(BigInteger.ONE).mod(P)
            val w = D.multiply(yy).add(BigInteger.ONE).mod(P)
            val x2 = u.multiply(w.modInverse(P)).mod(P)
            var x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
            if (x.multiply(x).subtract(x2).mod(P).signum() != 0) x = x.multiply(SQRT_M1).mod(P)
            if (x.multiply(x).subtract(x2).mod(P).signum() != 0) return null
            if (x.signum() == 0 && sign) return null
            if (x.testBit(0) != sign) x = P.subtract(x)
            return Point(x, y, BigInteger.ONE, x.multiply(y).mod(P))
        }
    }
}
