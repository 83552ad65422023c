/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a provider of that name whose
 * KeyStore and AES KeyGenerator keep the keys in memory under the KeyGenParameterSpec's alias.
 * The tests register it with Security.addProvider.
 */
package app.garvotro.residentes;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class AlmacenAndroid extends Provider {
    static final Map<String, SecretKey> CLAVES = new ConcurrentHashMap<>();

    public AlmacenAndroid() {
        super("AndroidKeyStore", "1.0", "Claves en memoria en lugar del Keystore de Android");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    public static class Generador extends KeyGeneratorSpi {
        private String alias;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom azar) {
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        // The app always initialises with a KeyGenParameterSpec.
        @Override protected void engineInit(SecureRandom azar) { }
        @Override protected void engineInit(int bits, SecureRandom azar) { }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                // The key is always 256 bits here, and the spec's purposes, block modes and
                // paddings are ignored. AndroidKeyStore takes the size from the spec and refuses
                // uses the spec does not allow.
                aes.init(256);
                SecretKey clave = aes.generateKey();
                // The key is kept only in this static map and exposes its bytes through
                // getEncoded. AndroidKeyStore keeps keys on the device and returns no key bytes.
                CLAVES.put(alias, clave);
                return clave;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static class Almacen extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream entrada, char[] clave) {
        }

        @Override
        public Key engineGetKey(String alias, char[] clave) {
            return CLAVES.get(alias);
        }

        // The app calls only load and getKey; the rest of KeyStoreSpi is left empty.
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] clave, Certificate[] cadena) { }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] cadena) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificado) { }
        @Override public void engineDeleteEntry(String alias) { }
        @Override public Enumeration<String> engineAliases() { return null; }
        @Override public boolean engineContainsAlias(String alias) { return false; }
        @Override public int engineSize() { return 0; }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificado) { return null; }
        @Override public void engineStore(OutputStream salida, char[] clave) { }
    }
}
