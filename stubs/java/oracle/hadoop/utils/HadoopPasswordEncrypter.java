/*
 * Stand-in for the outside class of the same name, which cannot be had here. It keeps the
 * database password out of a job's configuration: the password is encrypted with a random AES key
 * (AES/GCM, bound to other configuration values), and the key travels in the job's credentials.
 */
package oracle.hadoop.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.security.Credentials;

/**
 * Encrypts the connection password held in a configuration and gives it back from the encrypted
 * form. Subclasses name the configuration keys involved.
 */
public abstract class HadoopPasswordEncrypter {
    private static final Log LOG = LogFactory.getLog(HadoopPasswordEncrypter.class);

    private static final String KEY_ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final String ALIAS_SUFFIX = ".key";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The key made by the last encryptPassword call, or null. */
    private SecretKey key;

    /** @return the configuration key of the database system id */
    protected abstract String getSystemIdProp();

    /** @return the configuration key of the clear password */
    protected abstract String getConnPasswordProp();

    /** @return the configuration key of the encrypted password */
    protected abstract String getEncryptedConnPasswordProp();

    /** @return configuration keys whose values the encrypted password is bound to */
    protected abstract String[] getSaltProperties();

    /**
     * Encrypts the clear password found in conf, stores the result under the encrypted-password
     * key and removes the clear password. The key is kept in this instance for
     * {@link #populateCredentials(Job)}. Does nothing if no clear password is set.
     *
     * @param conf the configuration to change
     */
    public void encryptPassword(Configuration conf) {
        final String password = conf.get(getConnPasswordProp());
        if (password == null) {
            return;
        }
        try {
            final KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
            generator.init(KEY_BITS, RANDOM);
            final SecretKey newKey = generator.generateKey();

            final byte[] iv = new byte[IV_BYTES];
            RANDOM.nextBytes(iv);
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, newKey, new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(additionalData(conf));
            final byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

            final byte[] stored = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);

            conf.set(getEncryptedConnPasswordProp(), Base64.getEncoder().encodeToString(stored));
            conf.unset(getConnPasswordProp());
            key = newKey;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to encrypt the connection password", e);
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Connection password encrypted into " + getEncryptedConnPasswordProp());
        }
    }

    /**
     * Adds the key made by {@link #encryptPassword(Configuration)} to the job's credentials.
     * Does nothing if this instance holds no key.
     *
     * @param job the job
     */
    public void populateCredentials(Job job) {
        if (key == null) {
            return;
        }
        job.getCredentials().addSecretKey(keyAlias(), key.getEncoded());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Password key added to job credentials as " + keyAlias());
        }
    }

    /**
     * Gives the connection password: the clear one if it is in conf, else the encrypted one
     * decrypted with the key from credentials.
     *
     * @param conf the configuration
     * @param credentials the credentials holding the key (may be null)
     * @return the password, or null if it cannot be had
     * @throws IllegalStateException if the encrypted password cannot be decrypted
     */
    public String getConnectionPassword(Configuration conf, Credentials credentials) {
        final String clear = conf.get(getConnPasswordProp());
        if (clear != null) {
            return clear;
        }
        final String stored = conf.get(getEncryptedConnPasswordProp());
        if (stored == null || credentials == null) {
            return null;
        }
        final byte[] keyBytes = credentials.getSecretKey(keyAlias());
        if (keyBytes == null) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Encrypted password is set but no key " + keyAlias()
                    + " is in the credentials");
            }
            return null;
        }
        try {
            final byte[] data = Base64.getDecoder().decode(stored.trim());
            if (data.length <= IV_BYTES) {
                throw new IllegalStateException("Encrypted connection password is too short");
            }
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, KEY_ALGORITHM),
                new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            cipher.updateAAD(additionalData(conf));
            final byte[] clearBytes = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            final String password = new String(clearBytes, StandardCharsets.UTF_8);
            Arrays.fill(clearBytes, (byte) 0);
            return password;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Failed to decrypt the connection password", e);
        }
    }

    private Text keyAlias() {
        return new Text(getEncryptedConnPasswordProp() + ALIAS_SUFFIX);
    }

    /**
     * Builds the data the ciphertext is bound to: the system id and every salt property as they
     * stand in conf (null as empty). Each value is written as its byte length followed by its
     * UTF-8 bytes, so no two different lists of values give the same bytes.
     */
    private byte[] additionalData(Configuration conf) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        appendValue(out, conf.get(getSystemIdProp()));
        for (String prop : getSaltProperties()) {
            appendValue(out, conf.get(prop));
        }
        return out.toByteArray();
    }

    private static void appendValue(ByteArrayOutputStream out, String value) {
        final byte[] bytes = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
        out.write(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array(), 0,
            Integer.BYTES);
        out.write(bytes, 0, bytes.length);
    }
}
