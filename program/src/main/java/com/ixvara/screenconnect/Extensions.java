/*
 * Static helpers used across the program: argument checks and small arithmetic, monitor waits that
 * swallow interrupts, query string parsing, reflective field ordering and method lookup for
 * serializers, 7-bit integer and UUID wire formats, key derivation and cipher setup for the secure
 * channel, socket connection through an optional HTTP proxy, and joining byte segments. The only
 * shared state is one SecureRandom behind generateEncryptionBytes.
 */
package com.ixvara.screenconnect;

import java.io.Closeable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the core and the client.
 */
public final class Extensions {

    /**
     * Padding for the secret key sent under the relay's RSA public key.
     */
    public static final String AsymmetricEncryptionAlgorithm = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    private static final SecureRandom random = new SecureRandom();

    private Extensions() {
    }

    /**
     * Returns its argument so a check and an assignment fit in one expression.
     */
    public static <T> T assertArgumentNonNull(T argument) {
        if (argument == null)
            throw new IllegalArgumentException("Argument must not be null");
        return argument;
    }

    public static boolean equals(Object a, Object b) {
        // Null-safe: two nulls are equal, one null is not.
        return Objects.equals(a, b);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static int divUp(int dividend, int divisor) {
        // Rounds the quotient up for positive operands: divUp(65, 32) is (65 + 31) / 32 = 3, while
        // divUp(64, 32) is 2.
        return (dividend + divisor - 1) / divisor;
    }

    public static int ceilingDivide(int dividend, int divisor) {
        return divUp(dividend, divisor);
    }

    public static long getBoundedValue(long min, long value, long max) {
        // Clamps value into min..max, e.g. (0, 150, 100) gives 100; if min exceeds max, min wins
        // since max is applied last.
        return Math.max(min, Math.min(value, max));
    }

    public static String toDurationString(long milliseconds) {
        // Whole seconds only, hours not wrapped: 3725000 ms gives 1:02:05 and 90000000 ms gives
        // 25:00:00.
        long seconds = milliseconds / Constants.MillisecondsPerSecond;
        return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String convertBothSlashesToChar(String path, char separator) {
        // Turns every forward or back slash into separator, e.g. a\b/c with '/' becomes a/b/c.
        return path.replace('/', separator).replace('\\', separator);
    }

    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static <K, V> V demand(Map<K, V> map, K key) {
        V value = map.get(key);
        // A key mapped to null counts as absent and throws too.
        if (value == null)
            throw new IllegalArgumentException("No entry for " + key);
        return value;
    }

    public static TraceSource createTraceSource(Class<?> type) {
        return createTraceSource(type.getName());
    }

    public static TraceSource createTraceSource(String name) {
        return new TraceSource(name);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            // Only IOException is traced and swallowed; unchecked exceptions from close still
            // propagate, and a null closeable is skipped.
            closeable.close();
        } catch (IOException e) {
            Constants.ExceptionTraceSource.traceException(e);
        }
    }

    /**
     * The caller must hold the monitor of syncObject.
     */
    public static void waitQuietly(Object syncObject) {
        try {
            // wait may also return with no notify, so callers recheck their condition in a loop.
            syncObject.wait();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that wait cleared, so code further up can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public static void waitQuietly(Object syncObject, long timeoutMilliseconds) {
        try {
            // A timeout of 0 waits with no limit and a negative one throws
            // IllegalArgumentException, per Object.wait.
            syncObject.wait(timeoutMilliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void waitQuietlyIfPositive(Object syncObject, long timeoutMilliseconds) {
        // Skips the wait for 0 or less, so a deadline already reached never turns into an endless
        // wait.
        if (timeoutMilliseconds > 0)
            waitQuietly(syncObject, timeoutMilliseconds);
    }

    public static Thread createThread(Runnable runnable, String name, int priority) {
        // The thread is returned unstarted; setPriority throws IllegalArgumentException for a
        // priority outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY.
        Thread thread = new Thread(runnable, name);
        thread.setPriority(priority);
        return thread;
    }

    // Query strings

    public static String urlDecode(String value) {
        try {
            // Also turns '+' into a space; UTF-8 support is required of every Java platform, so
            // the catch is not expected to run.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Splits "a=1&b=2&b=3" (a leading '?' is skipped) into lists of decoded values by decoded key.
     */
    public static HashMap<String, ArrayList<String>> decodeQueryString(String queryString) {
        HashMap<String, ArrayList<String>> parameters = new HashMap<String, ArrayList<String>>();
        if (queryString.startsWith("?"))
            queryString = queryString.substring(1);

        // E.g. ?a=1&&b&b=x%20y gives a: [1] and b: [empty, x y]; the empty pair is skipped and a
        // key without '=' gets an empty value.
        for (String pair : queryString.split("&")) {
            if (pair.length() == 0)
                continue;
            // Only the first '=' splits, so c=d=e gives key c the value d=e.
            int separatorIndex = pair.indexOf('=');
            String key = urlDecode(separatorIndex < 0 ? pair : pair.substring(0, separatorIndex));
            String value = separatorIndex < 0 ? "" : urlDecode(pair.substring(separatorIndex + 1));
            ArrayList<String> values = parameters.get(key);
            if (values == null)
                parameters.put(key, values = new ArrayList<String>());
            values.add(value);
        }
        return parameters;
    }

    /**
     * The first value of the key, or null when the key is absent.
     */
    public static String getSingleValue(HashMap<String, ArrayList<String>> parameters, String key) {
        ArrayList<String> values = parameters.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    // Serialization

    /**
     * The public instance fields of the type, base class fields first, each class's fields in the
     * order of their Order annotations (fields without one keep their declared place).
     */
    public static List<Field> getOrderedFields(Class<?> type) {
        // Recursion reaches the top of the hierarchy first, so base class fields come before those
        // of subclasses.
        List<Field> fields = type.getSuperclass() == null ? new ArrayList<Field>() : getOrderedFields(type.getSuperclass());
        List<Field> declaredFields = new ArrayList<Field>();
        for (Field field : type.getDeclaredFields())
            if (Modifier.isPublic(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))
                declaredFields.add(field);

        final List<Field> declarationOrder = new ArrayList<Field>(declaredFields);
        // List.sort is stable; Order values and declaration indexes share one scale, e.g. x (index
        // 0), y (Order 5), z (index 2) sort as x, z, y.
        declaredFields.sort((a, b) -> Integer.compare(getOrder(a, declarationOrder), getOrder(b, declarationOrder)));
        fields.addAll(declaredFields);
        return fields;
    }

    private static int getOrder(Field field, List<Field> declarationOrder) {
        Order order = field.getAnnotation(Order.class);
        return order != null ? order.value() : declarationOrder.indexOf(field);
    }

    public static Method demandPublicMethod(Class<?> type, String name) throws NoSuchMethodException {
        // getMethods covers inherited public methods; the first non-bridge method with the name is
        // taken, so overloads are not told apart, and skipping bridges makes a generic override
        // resolve to the concrete method.
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && !method.isBridge()) {
                // Serializers may be private nested classes; their public methods are still called.
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    public static Object invoke(Object instance, Method method, Object... parameters) throws Throwable {
        try {
            return method.invoke(instance, parameters);
        } catch (InvocationTargetException e) {
            // Unwraps the exception the method itself threw, so callers see it directly; access
            // and argument errors pass through unchanged.
            throw e.getCause();
        }
    }

    /**
     * Seven bits a byte, lowest first; the high bit marks that another byte follows.
     */
    public static void write7BitEncodedInt(DataOutput output, int value) throws IOException {
        // Masking to an unsigned long keeps negative ints to five bytes, e.g. -1 writes FF FF FF
        // FF 0F, which read7BitEncodedInt casts back to -1.
        write7BitEncodedLong(output, value & 0xFFFFFFFFL);
    }

    public static int read7BitEncodedInt(DataInput input) throws IOException {
        return (int)read7BitEncodedLong(input);
    }

    public static void write7BitEncodedLong(DataOutput output, long value) throws IOException {
        // E.g. 300: low bits 0x2C with the continue bit give 0xAC, then 300 >>> 7 = 2 is written
        // as 0x02.
        while ((value & ~0x7FL) != 0) {
            output.writeByte((int)(value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.writeByte((int)value);
    }

    public static long read7BitEncodedLong(DataInput input) throws IOException {
        long value = 0;
        // At most ten bytes, shifts 0 through 63; a tenth byte that still sets the continue bit
        // ends in IOException.
        for (int shift = 0; shift < 64; shift += 7) {
            int b = input.readUnsignedByte();
            value |= (long)(b & 0x7F) << shift;
            if ((b & 0x80) == 0)
                return value;
        }
        throw new IOException("Invalid 7-bit encoded number");
    }

    /**
     * A null UUID goes as the empty UUID.
     */
    public static void writeUUID(DataOutput output, UUID value) throws IOException {
        UUID uuid = value == null ? Constants.EmptyUUID : value;
        output.writeLong(uuid.getMostSignificantBits());
        output.writeLong(uuid.getLeastSignificantBits());
    }

    public static UUID readUUID(DataInput input) throws IOException {
        // Java evaluates constructor arguments left to right, so the first long read becomes the
        // most significant half, as writeUUID writes it.
        return new UUID(input.readLong(), input.readLong());
    }

    // Connection and secure channel

    public static byte[] generateEncryptionBytes(int count, boolean nonZero) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        // With nonZero, each zero byte is redrawn until it is not zero.
        if (nonZero)
            for (int index = 0; index < count; index++)
                while (bytes[index] == 0)
                    bytes[index] = (byte)random.nextInt(256);
        return bytes;
    }

    /**
     * Encrypts data under an X.509-encoded RSA public key.
     */
    public static byte[] encryptAsymmetric(byte[] publicKey, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AsymmetricEncryptionAlgorithm);
        // The key bytes are an X.509 SubjectPublicKeyInfo encoding, turned into an RSA public key
        // before the cipher is set up.
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        return cipher.doFinal(data);
    }

    /**
     * PBKDF2 over HMAC, keyed by the secret key and salted with both randoms; gives the client's
     * write key and vector, then the server's.
     */
    public static KeySet deriveKeys(byte[] secretKey, byte[] clientRandom, byte[] serverRandom) throws GeneralSecurityException {
        int keyLength = Constants.MaxUsableEncryptionKeyByteLength;
        int vectorLength = Constants.EncryptionInitializationVectorByteLength;
        byte[] salt = new byte[clientRandom.length + serverRandom.length];
        System.arraycopy(clientRandom, 0, salt, 0, clientRandom.length);
        System.arraycopy(serverRandom, 0, salt, clientRandom.length, serverRandom.length);

        Mac mac = Mac.getInstance(Constants.HMACAlgorithm);
        mac.init(new SecretKeySpec(secretKey, Constants.HMACAlgorithm));
        // 64 bytes: 16-byte keys and 16-byte vectors for both sides; each HmacSHA256 block gives
        // 32, so blocks 1 and 2 fill it exactly.
        byte[] derived = new byte[2 * (keyLength + vectorLength)];
        for (int block = 1, offset = 0; offset < derived.length; block++) {
            mac.update(salt);
            // doFinal resets the Mac, so each call starts a new HMAC; the block number goes after
            // the salt as four big-endian bytes.
            byte[] u = mac.doFinal(new byte[] { (byte)(block >>> 24), (byte)(block >>> 16), (byte)(block >>> 8), (byte)block });
            byte[] t = u.clone();
            // The first output plus 99 more rounds, each HMAC fed the previous output and XORed
            // into t.
            for (int iteration = 1; iteration < Constants.DeriveBytesIterations; iteration++) {
                u = mac.doFinal(u);
                for (int index = 0; index < t.length; index++)
                    t[index] ^= u[index];
            }
            int count = Math.min(t.length, derived.length - offset);
            System.arraycopy(t, 0, derived, offset, count);
            offset += count;
        }

        KeySet keySet = new KeySet();
        // Layout: client key at 0..16, server key at 16..32, client vector at 32..48, server
        // vector at 48..64.
        keySet.clientWriteKey = java.util.Arrays.copyOfRange(derived, 0, keyLength);
        keySet.serverWriteKey = java.util.Arrays.copyOfRange(derived, keyLength, 2 * keyLength);
        keySet.clientWriteInitializationVector = java.util.Arrays.copyOfRange(derived, 2 * keyLength, 2 * keyLength + vectorLength);
        keySet.serverWriteInitializationVector = java.util.Arrays.copyOfRange(derived, 2 * keyLength + vectorLength, derived.length);
        return keySet;
    }

    /**
     * The cipher stays one chained stream; it is only ever updated, never finished.
     */
    public static Cipher createCipher(byte[] key, byte[] initializationVector, int cipherMode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(Constants.EncryptionAlgorithm);
        // Keys longer than 16 bytes are cut to their first 16, e.g. 32 to 16; shorter keys are
        // kept whole and fail in init, since AES takes no key that short.
        byte[] usableKey = java.util.Arrays.copyOf(key, Math.min(key.length, Constants.MaxUsableEncryptionKeyByteLength));
        cipher.init(cipherMode, new SecretKeySpec(usableKey, "AES"), new IvParameterSpec(initializationVector));
        return cipher;
    }

    public static void transformBlock(Cipher cipher, byte[] input, int inputOffset, int count, byte[] output, int outputOffset) {
        try {
            // update keeps the chaining state between calls, so successive blocks form one CBC
            // stream; output must have room for the result, or the ShortBufferException becomes an
            // IllegalStateException.
            cipher.update(input, inputOffset, count, output, outputOffset);
        } catch (ShortBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The same ID each time on one machine, from its host name.
     */
    public static UUID getMachineBasedSessionID() throws GeneralSecurityException {
        String machineName;
        try {
            machineName = InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            machineName = "localhost";
        }
        try {
            // nameUUIDFromBytes gives a version 3 UUID from an MD5 hash of the name bytes; when
            // the host name lookup fails, the fallback name is hashed instead.
            return UUID.nameUUIDFromBytes(machineName.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Connects directly when the selector is null or chooses no proxy; through an HTTP proxy it
     * opens a CONNECT tunnel.
     */
    public static void connect(Socket socket, InetSocketAddress address, ProxySelector proxySelector) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        URI uri = URI.create("socket://" + address.getHostString() + ":" + address.getPort());
        if (proxySelector != null) {
            List<Proxy> proxies = proxySelector.select(uri);
            if (proxies != null && !proxies.isEmpty())
                proxy = proxies.get(0);
        }

        // Only the first proxy chosen is used, and any choice other than HTTP, SOCKS included,
        // connects straight to the target.
        if (proxy.type() != Proxy.Type.HTTP) {
            socket.connect(address, Constants.SocketConnectTimeoutMilliseconds);
            return;
        }

        try {
            // The timeout covers only the connect; the reads below wait as long as the socket's
            // own read timeout allows.
            socket.connect(proxy.address(), Constants.SocketConnectTimeoutMilliseconds);
            OutputStream output = socket.getOutputStream();
            String target = address.getHostString() + ":" + address.getPort();
            output.write(("CONNECT " + target + " HTTP/1.0\r\nHost: " + target + "\r\n\r\n").getBytes("US-ASCII"));
            output.flush();

            // Reads the answer a byte at a time up to its blank line, so nothing after it is taken.
            StringBuilder answer = new StringBuilder();
            while (!answer.toString().endsWith("\r\n\r\n")) {
                int b = socket.getInputStream().read();
                if (b < 0)
                    throw new IOException("Proxy closed the connection");
                answer.append((char)b);
            }
            // (?s) lets the pattern span the headers after the status line; any 2xx status, e.g.
            // HTTP/1.1 200, opens the tunnel.
            if (!answer.toString().matches("(?s)HTTP/\\S+ 2\\d\\d.*"))
                throw new IOException("Proxy refused tunnel: " + answer.toString().trim());
        } catch (IOException e) {
            // proxySelector cannot be null here, since a null selector keeps NO_PROXY and returns
            // above; the failure is reported before being rethrown.
            proxySelector.connectFailed(uri, proxy.address(), e);
            throw e;
        }
    }

    // Sound

    /**
     * One segment holding the bytes of all the segments in order.
     */
    public static ByteArraySegment joinSegments(List<ByteArraySegment> segments) {
        int count = 0;
        for (ByteArraySegment segment : segments)
            count += segment.count;

        // An empty list gives a zero-length segment; e.g. segments of 3 and 2 bytes give 5, the
        // second copied at offset 3.
        ByteArraySegment joined = new ByteArraySegment(count);
        int offset = 0;
        for (ByteArraySegment segment : segments) {
            System.arraycopy(segment.array, segment.offset, joined.array, offset, segment.count);
            offset += segment.count;
        }
        return joined;
    }
}
