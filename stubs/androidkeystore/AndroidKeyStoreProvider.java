// Stands in for the device's "AndroidKeyStore" JCA provider on a plain JVM / Robolectric.
// NOT real hardware-backed storage: keys are plain AES SecretKeySpecs kept in memory only.
// Install with java.security.Security.addProvider(new AndroidKeyStoreProvider()).
package androidkeystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    /** alias -> key; shared by every KeyStore instance, like the device keystore. */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for Android's AndroidKeyStore (not hardware-backed)");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }


    /**
     * Entries live only in these static maps and are gone when the JVM exits, unlike the device
     * keystore, which keeps them across app restarts.
     */
    static void store(String alias, Key key) { KEYS.put(alias, key); CREATED.put(alias, new Date()); }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] pw) { /* nothing to load: keys live in memory */ }
        @Override public void engineStore(OutputStream out, char[] pw) { throw new UnsupportedOperationException("AndroidKeyStore cannot be stored"); }
        @Override public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return CREATED.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) { store(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded key entries are not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not supported");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); CREATED.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Key k = KEYS.get(alias);   // Android callers pass a null ProtectionParameter
            return k instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) k) : null;
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry e, KeyStore.ProtectionParameter p) throws KeyStoreException {
            if (!(e instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("only secret key entries are supported");
            store(alias, ((KeyStore.SecretKeyEntry) e).getSecretKey());
        }
        @Override public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> c) {
            return KEYS.containsKey(alias) && c.isAssignableFrom(KeyStore.SecretKeyEntry.class);
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;

        /**
         * Accepts android.security.keystore.KeyGenParameterSpec. Read reflectively so that a provider
         * registered from one Robolectric sandbox class loader still accepts the spec class of another.
         */
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params == null || !"android.security.keystore.KeyGenParameterSpec".equals(params.getClass().getName()))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required, got " + params);
            try {
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                Method getSize = params.getClass().getMethod("getKeySize");
                alias = (String) getAlias.invoke(params);
                int size = (Integer) getSize.invoke(params);
                bits = size > 0 ? size : 256;   // -1 means "unset" on Android
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("cannot read KeyGenParameterSpec", e);
            }
            if (alias == null || alias.isEmpty()) throw new InvalidAlgorithmParameterException("keystore alias missing");
            if (bits != 128 && bits != 192 && bits != 256) throw new InvalidAlgorithmParameterException("bad AES key size " + bits);
        }
        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore KeyGenerator needs a KeyGenParameterSpec");
        }
        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("KeyGenerator not initialized with a KeyGenParameterSpec");
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw);
            // A SecretKeySpec generated in the JVM, whose bytes getEncoded() returns; on a device,
            // a generated keystore key keeps its material inside the keystore and getEncoded()
            // gives null.
            SecretKey key = new SecretKeySpec(raw, "AES");
            store(alias, key);
            return key;
        }
    }
}
