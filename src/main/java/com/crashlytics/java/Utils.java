package com.crashlytics.java;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Contains utilities used by {@link Crashlytics} (mostly to abstract out
 * platform-specific information)
 *
 */
class Utils {

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String MULTIPART_FORM_DATA = "multipart/form-data; boundary=";

    private static final String HTTP_METHOD_POST = "POST";

    public static final String BOUNDARY = "uyojvw4tl243hjlkjht2luhkljsdhglkj";

    private static final String MULTIPART_END = "\r\n--" + BOUNDARY + "--\r\n";

    private static final String MD5_INSTANCE = "MD5";

    private static final String SHA1_INSTANCE = "SHA-1";

    public static final String USER_AGENT_NAME = "User-Agent";

    public static final String CRASHLYTICS_USER_AGENT = "Crashlytics Java SDK/";

    public static final String CLS_ANDROID_SDK_DEVELOPER_TOKEN =
            "YOUR_DEVELOPER_TOKEN";

    public static final String DEV_TOKEN_NAME = "X-CRASHLYTICS-DEVELOPER-TOKEN";

    public static final int DEFAULT_TIMEOUT = 10 * 1000;

    private static final String CRASHLYTICS_LOG_CAT_TAG = "Crashlytics";

    public static final String CRASHLYTICS_DIR_NAME = "Crashlytics4Java";

    private static final String ENCRYPTION_AES = "AES/ECB/PKCS5Padding";

    /**
     * Enum to capture different types of identifiers supported by Crashlytics
     *
     */
    public static enum DeviceIdentifierType {

        /**
         * Wi-Fi MAC address
         */
        WIFI_MAC_ADDRESS(1),

        /**
         * Bluetooth MAC address
         */
        BLUETOOTH_MAC_ADDRESS(2),

        ANDROID_ID(100),

        ANDROID_DEVICE_ID(101),

        ANDROID_SERIAL(102);

        /**
         * Internal mapping of enum ordinal to Protobuf ordinal
         */
        public final int protobufIndex;

        DeviceIdentifierType(int protobufIndex) {
            this.protobufIndex = protobufIndex;
        }

        /**
         * Gets the HTTP header associated with this Identifier type.
         * @return The HTTP header string for the type
         */
        public String getHeader() {
            return "X-CRASHLYTICS-DEVICE-" + name().replace("_", "-");
        }
    }

    /** Stores map of unique identifiers associated with this device, if any */
    private static volatile Map<DeviceIdentifierType, String> ids;

    /**
     * Returns a unique identifier for the current platform's installation.
     *
     * @return A unique identifier for the current installation
     */
    public synchronized static String getInstallationUUID() {
        return getMacAddress();
    }

    /**
     * Returns a {@link Map} with all available and relevant unique device
     * identifiers for the current device (if any, might be
     * empty). The returned map is unmodifiable.
     *
     * @return Identifiers for the device
     */
    public static Map<DeviceIdentifierType, String> getDeviceIdentifiers() {
        if (ids == null) {
            synchronized (Utils.class) {
                if (ids == null) {
                    // a local map, published only when full, so no thread sees it part-filled
                    Map<DeviceIdentifierType, String> ids = new HashMap<DeviceIdentifierType, String>();
                    String id;

                    id = getAndroidId();
                    if (id != null) {
                        ids.put(DeviceIdentifierType.ANDROID_ID, id);
                    }

                    id = getTelephonyId();
                    if (id != null) {
                        ids.put(DeviceIdentifierType.ANDROID_DEVICE_ID, id);
                    }

                    id = getSerialNumber();
                    if (id != null) {
                        ids.put(DeviceIdentifierType.ANDROID_SERIAL, id);
                    }

                    id = getMacAddress();
                    if (id != null) {
                        ids.put(DeviceIdentifierType.WIFI_MAC_ADDRESS, id);
                    }

                    id = getBluetoothMacAddress();
                    if (id != null) {
                        ids.put(DeviceIdentifierType.BLUETOOTH_MAC_ADDRESS, id);
                    }
                    Utils.ids = ids;
                }
            }
        }
        return Collections.unmodifiableMap(ids);
    }

    public static String getAndroidId() {
        return null; // Android only
    }

    public static String getTelephonyId() {
        return null; // Android only
    }

    /**
     * Returns a hexadecimal string representation of the MAC address of the
     * current platform's network interface.
     *
     * @return The MAC address of the network interface
     */
    public static String getMacAddress() {
        String macAddressString = null;
        try {
            InetAddress ip = InetAddress.getLocalHost();
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            byte[] mac = network == null ? null : network.getHardwareAddress();
            // a host name that resolves to loopback has no hardware address: take the first
            // interface that is up and has one
            for (Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
                    mac == null && all.hasMoreElements();) {
                NetworkInterface other = all.nextElement();
                if (other.isUp() && !other.isLoopback()) {
                    mac = other.getHardwareAddress();
                }
            }
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
            }
            macAddressString = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return macAddressString;
    }

    /**
     * @return The mac address of the Bluetooth interface on the device
     */
    public static String getBluetoothMacAddress() {
        return null; // Android only
    }

    public static String getSerialNumber() {
        return null; // Android only
    }

    /**
     * @return model of the current device if available
     */
    public static String getModel() {
        return System.getProperty("os.name");
    }

    /**
     * Return the value of the attribute in the system file specified, else null.
     *
     * Lines are expected in the format <key>: <value>.
     *
     * @param file The file to search for the attribute
     * @param key The field to search for
     * @return The value if found, null if not.
     */
    public static String extractFieldFromSystemFile(File file, String key) {
        String toReturn = null;
        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    // <key>: <value> format
                    Pattern pattern = Pattern.compile("\\s*:\\s*");
                    String[] pieces = pattern.split(line, 2);
                    if (pieces.length > 1 && pieces[0].equals(key)) {
                        toReturn = pieces[1];
                        break;
                    }
                }
                br.close();
            } catch (Exception ex) {
                // Error reading file
                log("Utils#getArchitecture: Error parsing " + file + " " + ex);
            }
        }

        return toReturn;
    }

    public static final String ARCHITECTURE_UNKNOWN = "unknown";

    /**
     * @return
     *  String describing the architecture of the current build/platform
     */
    public static String getArchitecture() {
        String result = System.getProperty("os.arch");
        return (result == null || result.length() == 0) ? ARCHITECTURE_UNKNOWN : result;
    }

    /**
     * @return total RAM on the current platform. Returns the max memory the VM
     * will try to use
     */
    public static long getTotalRam() {
        return Runtime.getRuntime().maxMemory();
    }

    /**
     * @return battery level on the current platform. Default 100%
     */
    public static float getBatteryLevel() {
        return 100;
    }

    /**
     * @return battery charge velocity on the current platform. Defaults to 0
     */
    public static int getBatteryVelocity() {
        return 0;
    }

    public static boolean getProximitySensorEnabled() {
        return false;
    }

    public static final int DEVICE_STATE_ISSIMULATOR = 1;

    public static final int DEVICE_STATE_JAILBROKEN = 1 << 1;

    public static final int DEVICE_STATE_DEBUGGERATTACHED = 1 << 2;

    public static final int DEVICE_STATE_BETAOS = 1 << 3;

    public static final int DEVICE_STATE_VENDORINTERNAL = 1 << 4;

    public static final int DEVICE_STATE_COMPROMISEDLIBRARIES = 1 << 5;

    /**
     * @return true if rooted, false if not or can not be determined
     */
    public static boolean isRooted() {
        return false; // not detected on non-Android platforms
    }

    /**
     * @return true if a debugger is attached, false otherwise
     */
    public static boolean isDebuggerAttached() {
        return false; // not detected
    }

    /**
     * @return true if this executable is likely being run in an emulator
     */
    public static boolean isEmulator() {
        return false; // Java VMs can be on all sorts of systems, really can not
                      // be certain of what they are
    }

    /**
     * Determine the device state information
     *
     * Current possible values:
     *   DEVICE_STATE_ISSIMULATOR
     *   DEVICE_STATE_JAILBROKEN
     *   DEVICE_STATE_DEBUGGERATTACHED
     *   DEVICE_STATE_BETAOS
     *   DEVICE_STATE_VENDORINTERNAL
     *   DEVICE_STATE_COMPROMISEDLIBRARIES
     *
     * @return
     *     bitfield with all available device state information
     */
    public static int getDeviceState() {
        return 0;
    }

    /**
     * Uploads the built {@link StringBuffer} data to the specified {@link URL}
     *
     * @param preamble
     *            Text to upload
     * @param bytes
     *            Data to upload
     * @param url
     *            The {@link URL} to upload to
     * @return Whether upload was successful
     */
    public static boolean uploadFile(StringBuffer preamble, byte[] bytes, URL url) {
        boolean returnValue = false;
        HttpURLConnection conn = null;
        try {
            conn = getHttpURLConnection(url);

            DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());

            dataOS.writeBytes(preamble.toString());
            dataOS.write(bytes);
            dataOS.writeBytes(MULTIPART_END);

            dataOS.close();
            int responseCode = conn.getResponseCode();
            log(String.format("Received response: %d%n", responseCode));
            if (ResponseParser.parse(responseCode) == 0) {
                returnValue = true;
            }
        } catch (SocketTimeoutException e) {
            log("SocketTimeoutException while attempting to upload file to " + url + "; "
                    + e.getLocalizedMessage());
        } catch (ConnectException e) {
            log("ConnectException while attempting to upload file to " + url + "; "
                    + e.getLocalizedMessage());
        } catch (Exception e) {
            logError("Exception uploading to " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return returnValue;
    }

    private static HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        HttpURLConnection conn = null;
        if (Utils.mockConnectionForUpload == null) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            Log.w("Crashlytics Unit Testing", "Using mock connection in Utils#uploadStringBuffer");
            conn = mockConnectionForUpload;
        }

        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod(HTTP_METHOD_POST);
        conn.setRequestProperty(CONTENT_TYPE, MULTIPART_FORM_DATA + BOUNDARY);
        conn.setRequestProperty(USER_AGENT_NAME, CRASHLYTICS_USER_AGENT
                + Crashlytics.getInstance().getVersion());
        conn.setRequestProperty(DEV_TOKEN_NAME, CLS_ANDROID_SDK_DEVELOPER_TOKEN);
        conn.setConnectTimeout(DEFAULT_TIMEOUT);
        conn.setReadTimeout(DEFAULT_TIMEOUT);
        return conn;
    }

    /**
     * Calculates the MD5 of the {@link String} representation provided
     *
     * @param string
     *            Text to MD5
     * @return An MD5 hash of the string
     */
    public static String md5(String string) {
        return hash(string, MD5_INSTANCE);
    }

    /**
     * Calculates the SHA1 of the {@link String} representation provided
     *
     * @param string
     *            Text to SHA-1
     * @return A SHA-1 hash of the string
     */
    public static String sha1(String string) {
        return hash(string, SHA1_INSTANCE);
    }

    // generic SHA/MD5 digest generator
    private static String hash(String string, String instance) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(instance);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }

        digest.update(string.getBytes());

        byte[] messageDigest = digest.digest();
        return hexify(messageDigest);
    }

    /**
     * Allows injection of mock connection for upload testing
     *
     * @hide
     * @param mockConnection
     */
    public static void setMockConnectionForUpload(HttpURLConnection mockConnection) {
        mockConnectionForUpload = mockConnection;
    }

    /** @hide */
    public static HttpURLConnection getMockConnectionForUpload() {
        return mockConnectionForUpload;
    }

    private static HttpURLConnection mockConnectionForUpload = null;

    /**
     * Simple interface for Crashlytics logging
     *
     * @param log
     */
    public static void log(String log) {
        if (Crashlytics._clsDebugMode) {
            Log.d(Utils.CRASHLYTICS_LOG_CAT_TAG, log);
        }
    }

    public static void logError(String log, Throwable t) {
        Log.e(Utils.CRASHLYTICS_LOG_CAT_TAG, log, t);
    }

    /**
     * @return a placeholder (pid, name) pair for the passed in id
     */
    public static Object[] getParentProcessInfo(String threadId) {
        return new Object[] {
                0, "Process"
        };
    }

    /**
     * Converts a byte[] of data to a hex String representation
     *
     * @param data
     *            Data as a byte array to convert
     * @return A hex String representation of the data
     */
    public static String hexify(byte[] data) {
        Formatter hexify = new Formatter();
        for (byte b : data) {
            hexify.format("%02x", b);
        }

        String toReturn = hexify.toString();
        hexify.close();

        return toReturn;
    }

    public static byte[] dehexify(String in) {
        int len = in.length();
        byte[] result = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
            result[i / 2] = (byte) ((Character.digit(in.charAt(i), 16) << 4)
                                 + Character.digit(in.charAt(i + 1), 16));
        return result;
    }

    public static String getPid() {
        String pid = ManagementFactory.getRuntimeMXBean().getName();
        pid = pid.substring(0, pid.indexOf("@"));
        return pid;
    }

    /**
     * This is pretty much the same as uploadFile, but it contains additional code to upload icons
     * with the log file.
     */
    public static boolean uploadAppIcons(StringBuffer preamble, byte[] icon32Bytes, String icon64Preamble,
            byte[] icon64Bytes, String icon128Preamble, byte[] icon128Bytes, URL url) {
        boolean returnValue = false;
        HttpURLConnection conn = null;
        try {
            conn = getHttpURLConnection(url);

            DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());

            dataOS.writeBytes(preamble.toString());
            dataOS.write(icon32Bytes);
            dataOS.writeBytes(icon64Preamble);
            dataOS.write(icon64Bytes);
            dataOS.writeBytes(icon128Preamble);
            dataOS.write(icon128Bytes);
            dataOS.writeBytes(MULTIPART_END);

            dataOS.close();
            int responseCode = conn.getResponseCode();
            log(String.format("Received response: %d%n", responseCode));
            if (ResponseParser.parse(responseCode) == 0) {
                returnValue = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return returnValue;
    }

    /**
     * Creates a
     * <code>javax.crypto.Cipher</code> for use in crypto operations
     *
     * @param type
     *            <code>Cipher.ENCRYPT_MODE</code> or
     *            <code>Cipher.DECRYPT_MODE</code>
     * @param key
     *            Key to be used in crypto operations
     * @return
     *         <code>Cipher</code> object
     * @throws InvalidKeyException
     *             If key is shorter than 32 characters
     */
    public static Cipher createCipher(int type, String key) throws InvalidKeyException {
        if (key.length() < 32) {
            throw new InvalidKeyException("Key must be at least 32 bytes.");
        }

        SecretKey secretKey = new SecretKeySpec(key.getBytes(), 0, 32, "AES");

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(ENCRYPTION_AES);
        } catch (GeneralSecurityException e) {
            Utils.logError("Could not create Cipher for " + ENCRYPTION_AES
                            + " - should never happen.", e);
            throw new RuntimeException(e);
        }
        cipher.init(type, secretKey);

        return cipher;
    }

    /**
     * Encrypts the passed in message, <code>msg</code>, using the passed in
     * {@link Cipher}, <code>cipher</code>.
     *
     * @param msg
     *            The message or string to be encrypted
     * @param cipher
     *            The Cipher with which to encrypt the message
     * @return The resultant ciphertext as a hex String
     */
    public static String encrypt(String msg, Cipher cipher) throws GeneralSecurityException {
        byte[] raw = cipher.doFinal(msg.getBytes());
        Formatter formatter = new Formatter();
        for (byte b : raw) {
            formatter.format("%02x", b);
        }

        String enc = formatter.toString();
        formatter.close();
        return enc;
    }
}
