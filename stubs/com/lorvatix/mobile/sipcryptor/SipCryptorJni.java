// Stand-in for the secure keyboard's native cryptor (libsipcryptor), written on the JDK's crypto.
// The characters typed on the secure keyboard live only here, never in the text field. For the
// server they leave encrypted: a 16-byte client random is drawn per session; the value is sealed
// with AES-128/GCM under SHA-256(serverRandom + clientRandom), and the client random under
// SHA-256(serverRandom), so the server, knowing its random, opens both. Each output is Base64 of
// the 12-byte nonce followed by the sealed bytes.
package com.lorvatix.mobile.sipcryptor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import android.util.Base64;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SipCryptorJni {

    /** No session has this handle. */
    private static final int ERR_HANDLE = 0xC0010001;
    /** No server random was set, so nothing can be encrypted for the server. */
    private static final int ERR_SERVER_RANDOM = 0xC0010002;
    private static final int ERR_REGEX = 0xC0010004;
    private static final int ERR_CRYPTO = 0xC0010005;
    /** Output value type asking for the SHA-256 digest of the input instead of the input itself. */
    private static final int VALUE_TYPE_DIGEST = 2;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<Long, Session>();

    private static final class Session {
        final StringBuilder input = new StringBuilder();
        final byte[] clientRandom = getSecureRandomData(16);
        String serverRandom;
    }

    static long create() {
        long handle = HANDLES.incrementAndGet();
        SESSIONS.put(handle, new Session());
        return handle;
    }

    private static JniResult error(int code) {
        return new JniResult(code, null, false);
    }

    public static byte[] getSecureRandomData(int length) {
        byte[] data = new byte[length];
        RANDOM.nextBytes(data);
        return data;
    }

    public static JniResult InsertCharacter(long handle, String character) {
        Session session = SESSIONS.get(handle);
        if (session == null) {
            return error(ERR_HANDLE);
        }
        synchronized (session) {
            session.input.append(character);
        }
        return new JniResult(0, null, true);
    }

    /** Removes the last typed character, if any. */
    public static JniResult DeleteCharacter(long handle) {
        Session session = SESSIONS.get(handle);
        if (session == null) {
            return error(ERR_HANDLE);
        }
        synchronized (session) {
            if (session.input.length() > 0) {
                int last = session.input.offsetByCodePoints(session.input.length(), -1);
                wipe(session.input, last);
            }
        }
        return new JniResult(0, null, true);
    }

    public static JniResult ClearAllCharacters(long handle) {
        Session session = SESSIONS.get(handle);
        if (session == null) {
            return error(ERR_HANDLE);
        }
        synchronized (session) {
            wipe(session.input, 0);
        }
        return new JniResult(0, null, true);
    }

    private static void wipe(StringBuilder input, int from) {
        for (int i = from; i < input.length(); i++) {
            input.setCharAt(i, '\0');
        }
        input.setLength(from);
    }

    public static JniResult SetServerRandom(long handle, String serverRandom) {
        Session session = SESSIONS.get(handle);
        if (session == null) {
            return error(ERR_HANDLE);
        }
        session.serverRandom = serverRandom;
        return new JniResult(0, null, true);
    }

    /** Whether the typed characters, as a whole, match the regular expression. */
    public static JniResult CheckInputValueRegex(long handle, String regex) {
        Session session = SESSIONS.get(handle);
        if (session == null) {
            return error(ERR_HANDLE);
        }
        try {
            synchronized (session) {
                return new JniResult(0, null, Pattern.matches(regex, session.input));
            }
        } catch (PatternSyntaxException e) {
            return error(ERR_REGEX);
        }
    }

    /** Whether two sessions hold the same characters (compared in constant time). */
    public static JniResult CheckInputValueMatch(long handle, long anotherHandle) {
        Session session = SESSIONS.get(handle);
        Session another = SESSIONS.get(anotherHandle);
        if (session == null || another == null) {
            return error(ERR_HANDLE);
        }
        byte[] a = bytes(session);
        byte[] b = bytes(another);
        boolean equal = MessageDigest.isEqual(a, b);
        Arrays.fill(a, (byte) 0);
        Arrays.fill(b, (byte) 0);
        return new JniResult(0, null, equal);
    }

    /** The typed value (valueType 2: its SHA-256 digest) sealed for the server. */
    public static JniResult GetEncryptedValue(long handle, int valueType) {
        Session session = SESSIONS.get(handle);
        if (session == null) {
            return error(ERR_HANDLE);
        }
        if (session.serverRandom == null || session.serverRandom.isEmpty()) {
            return error(ERR_SERVER_RANDOM);
        }
        byte[] value = bytes(session);
        try {
            if (valueType == VALUE_TYPE_DIGEST) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
                Arrays.fill(value, (byte) 0);
                value = digest;
            }
            byte[] key = key(session.serverRandom.getBytes(StandardCharsets.UTF_8), session.clientRandom);
            return new JniResult(0, seal(key, value), true);
        } catch (GeneralSecurityException e) {
            return error(ERR_CRYPTO);
        } finally {
            Arrays.fill(value, (byte) 0);
        }
    }

    /** The session's client random sealed for the server. */
    public static JniResult GetEncryptedClientRandom(long handle) {
        Session session = SESSIONS.get(handle);
        if (session == null) {
            return error(ERR_HANDLE);
        }
        if (session.serverRandom == null || session.serverRandom.isEmpty()) {
            return error(ERR_SERVER_RANDOM);
        }
        try {
            byte[] key = key(session.serverRandom.getBytes(StandardCharsets.UTF_8));
            return new JniResult(0, seal(key, session.clientRandom), true);
        } catch (GeneralSecurityException e) {
            return error(ERR_CRYPTO);
        }
    }

    private static byte[] bytes(Session session) {
        synchronized (session) {
            ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(session.input));
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            if (encoded.hasArray()) {
                Arrays.fill(encoded.array(), (byte) 0);
            }
            return bytes;
        }
    }

    private static byte[] key(byte[]... parts) throws GeneralSecurityException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            sha256.update(part);
        }
        return Arrays.copyOf(sha256.digest(), 16);
    }

    private static String seal(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] nonce = getSecureRandomData(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = new byte[nonce.length + sealed.length];
        System.arraycopy(nonce, 0, out, 0, nonce.length);
        System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
