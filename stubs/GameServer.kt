package androidx.core

import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the game's server and its sign-in, which can't be had here. It lives in memory: it
 * gives its clock, the settings it sends the app, a new guest account at each sign-in, and takes the
 * encrypted level reports (uid#level#time#random), answering with the best level of that account.
 */
object GameServer {
    private val key = UUID.randomUUID().toString().take(16)

    private val bestLevels = HashMap<String, Int>()

    // The key that reports are encrypted with
    fun reportKey(): String = key

    fun time(): Long = System.currentTimeMillis()

    // offlineIncome > 0: offline income on
    fun settings() = ServerSettings(1)

    fun signIn(): String = UUID.randomUUID().toString()

    fun report(encrypted: String): Int {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"))
        val fields = String(cipher.doFinal(Base64.getDecoder().decode(encrypted))).split('#')
        val best = maxOf(fields[1].toInt(), bestLevels[fields[0]] ?: 0)
        bestLevels[fields[0]] = best
        return best
    }
}

class ServerSettings(val offlineIncome: Int)
