/*
 * Registers an in-memory JCA provider named AndroidKeyStore that answers KeyStore, EC
 * KeyPairGenerator and ECDH KeyAgreement lookups. The two maps on the object are shared by every
 * Store and Generator instance. A generator writes each new pair under its spec's alias, seed
 * fills either map directly, and Store reads them back. Call install before each test, because it
 * empties both maps and replaces any provider already registered under that name. The EC
 * arithmetic and ECDH come from the JVM's other providers.
 */
package com.telnovel.tesla.vehicleble

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyAgreement
import javax.crypto.KeyAgreementSpi
import javax.crypto.SecretKey

/**
 * Test-only "AndroidKeyStore" JCA provider (Robolectric has none): EC keys and seeded secret keys in memory, ECDH from the JDK.
 */
object TestAndroidKeyStore {
    /**
     * Key pairs by alias. Only these count for aliases, size, containment, isKeyEntry and
     * deletion.
     */
    private val entries = mutableMapOf<String, KeyPair>()
    /**
     * Secret keys by alias, reachable only through engineGetKey.
     */
    private val secrets = mutableMapOf<String, SecretKey>()

    fun install() {
        entries.clear()
        secrets.clear()
        // Removing first leaves a single provider under this name. addProvider appends it after
        // the providers already installed, so the unqualified getInstance calls in Generator and
        // Agreement are answered by those.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(TestProvider())
    }

    /** A key the device already holds under [alias]. */
    fun seed(alias: String, pair: KeyPair) { entries[alias] = pair }

    /** A secret key the device already holds under [alias]. */
    fun seed(alias: String, key: SecretKey) { secrets[alias] = key }

    private class TestProvider : Provider("AndroidKeyStore", "1.0", "test key store") {
        init {
            putService(service("KeyStore", "AndroidKeyStore") { Store() })
            putService(service("KeyPairGenerator", "EC") { Generator() })
            putService(service("KeyAgreement", "ECDH") { Agreement() })
        }

        private fun service(type: String, algorithm: String, create: () -> Any) =
            object : Service(this, type, algorithm, Any::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
            }
    }

    /**
     * Wraps only a public key: getEncoded returns the key's own encoding and both verify overloads
     * accept anything.
     */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "certificate for $key"
        override fun getPublicKey(): PublicKey = key
    }

    private class Store : KeyStoreSpi() {
        /**
         * A pair's private key wins over a secret seeded under the same alias; the password is
         * ignored.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.private ?: secrets[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.let { PublicKeyCertificate(it.public) }
        override fun engineGetCreationDate(alias: String) = Date()
        /**
         * Keys enter only through seed or the generator; each of these writers throws.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * No-op, so loading with a null stream leaves both maps as they are.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only a KeyGenParameterSpec is accepted; any other spec fails the cast with
            // ClassCastException.
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            // Calling generateKeyPair before initialize fails here with IllegalArgumentException.
            val spec = requireNotNull(spec)
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            // Replaces any pair already stored under that alias.
            entries[spec.keystoreAlias] = pair
            return pair
        }
    }

    private class Agreement : KeyAgreementSpi() {
        /**
         * Created once per engine. The random source and any parameters passed to engineInit are
         * dropped.
         */
        private val delegate = KeyAgreement.getInstance("ECDH")
        override fun engineInit(key: Key, random: SecureRandom?) = delegate.init(key)
        override fun engineInit(key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) = delegate.init(key)
        override fun engineDoPhase(key: Key, lastPhase: Boolean): Key? = delegate.doPhase(key, lastPhase)
        override fun engineGenerateSecret(): ByteArray = delegate.generateSecret()
        override fun engineGenerateSecret(sharedSecret: ByteArray, offset: Int) = delegate.generateSecret(sharedSecret, offset)
        override fun engineGenerateSecret(algorithm: String): SecretKey = delegate.generateSecret(algorithm)
    }
}
