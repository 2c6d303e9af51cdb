/*
 * Keeps an offline copy of a web bundle on the device up to date. checkForUpdate is the entry
 * point: it throttles checks with a timestamp in the h5_package preferences, fetches and parses
 * version.json from AppFlags.H5_UPDATE_BASE, and returns a result object for throttling,
 * server-disabled offline mode, a too-low app version, no newer bundle, success or failure. When a
 * newer bundle is offered, installUpdate downloads the zip to the cache, checks its SHA-256 and
 * signature, and unpacks it under files/h5/versions. It then records that bundle as active, copies
 * it to files/h5/current through activateCurrent and trims older versions with pruneOldVersions.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Downloads, verifies and activates offline H5 packages. */
public abstract class H5PackageManager {
    private static final String TAG = "H5PackageManager";
    private static final String PREFS = "h5_package";
    private static final String KEY_ACTIVE_VERSION = "active_version";
    private static final String KEY_LAST_CHECK_TS = "last_check_ts";
    private static final String KEY_DISABLE_OFFLINE = "disable_offline";

    /**
     * Thirty minutes, i.e. 1,800,000 ms between network checks.
     */
    private static final long CHECK_INTERVAL_MS = 30L * 60L * 1000L;
    /**
     * Used as the read timeout for the bundle download, so a stalled transfer fails after two
     * minutes without data.
     */
    private static final long DOWNLOAD_TIMEOUT_MS = 120000L;

    public static final AtomicBoolean checkInProgress = new AtomicBoolean(false);
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new WorkerThreadFactory(1));

    public static UpdateResult checkForUpdate(Context context, ActionHandler reporter) {
        // Trailing slashes are removed so that appending "/version.json" never produces a double
        // slash.
        String baseUrl = StringUtils.trimEnd(AppFlags.H5_UPDATE_BASE, '/');
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            return new UpdateFailed("H5_UPDATE_BASE empty");
        }

        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long lastCheckedAt = preferences.getLong(KEY_LAST_CHECK_TS, 0L);
        // A stored value of 0 means no check has been recorded yet. Failed fetches and failed
        // installs return before recordCheckTime, so the next call retries the network at once.
        if (lastCheckedAt > 0L && System.currentTimeMillis() - lastCheckedAt < CHECK_INTERVAL_MS) {
            Log.i(TAG, "check throttled, skip network");
            return NoUpdate.INSTANCE;
        }

        String versionUrl = baseUrl + "/version.json";
        Log.i(TAG, "fetch " + versionUrl);
        reporter.step("fetch");
        String versionJson;
        try {
            versionJson = fetchText(versionUrl);
        } catch (Exception ex) {
            Log.w(TAG, "version.json fetch failed: " + ex.getMessage());
            return new UpdateFailed("version.json: " + ex.getMessage());
        }

        VersionInfo versionInfo;
        try {
            versionInfo = ResourceUtils.parseVersion(versionJson);
        } catch (Exception ex) {
            return new UpdateFailed("version.json parse: " + ex.getMessage());
        }

        String version = versionInfo.version;
        String minAppVersion = versionInfo.minAppVersion;
        boolean disableOffline = versionInfo.disableOffline;
        // The disable flag from the server is stored before any branch returns, so the preference
        // always reflects the latest parsed version.json.
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_DISABLE_OFFLINE, disableOffline)
                .apply();
        if (disableOffline) {
            Log.w(TAG, "disableOffline=true, remote fallback");
            recordCheckTime(context);
            String disableReason = versionInfo.disableReason;
            return new OfflineDisabled(StringUtils.isNullOrEmpty(disableReason) ? "server disabled offline" : disableReason);
        }

        // minAppVersion is "" when version.json has none, which every app version satisfies. This
        // is reached only when offline mode is not disabled.
        String appVersionName = "1.0.1102";
        // Any suffix after '-' is dropped before comparing, so "1.0.1102-beta" compares as
        // 1.0.1102. With minAppVersion "1.1" the parts [1,0,1102] and [1,1] differ at the second
        // part and the check returns AppVersionTooLow.
        if (compareVersions(StringUtils.substringBefore(appVersionName, '-'), minAppVersion) < 0) {
            Log.w(TAG, "minAppVersion " + minAppVersion + " > " + appVersionName);
            recordCheckTime(context);
            return AppVersionTooLow.INSTANCE;
        }

        String activeVersion = getActiveVersion(context);
        // Covers the case where the server offers nothing newer than the active bundle. If the
        // active version directory still exists but files/h5/current is missing or lacks
        // index.html, current is rebuilt from it; failures there are swallowed so the result stays
        // NoUpdate.
        if (!StringUtils.isNullOrEmpty(activeVersion) && compareVersions(version, activeVersion) <= 0) {
            File activeDirectory = new File(context.getFilesDir(), "h5/versions/" + activeVersion);
            File currentLink = new File(context.getFilesDir(), "h5/current");
            if (activeDirectory.isDirectory()) {
                boolean brokenLink = !currentLink.isDirectory() || !new File(currentLink, "index.html").isFile();
                if (brokenLink) {
                    try {
                        activateCurrent(context, activeDirectory);
                    } catch (Throwable ignored) {
                    }
                }
            }
            recordCheckTime(context);
            return NoUpdate.INSTANCE;
        }

        try {
            installUpdate(context, versionInfo, reporter);
            recordCheckTime(context);
            return new H5Updated(version, versionInfo.extra);
        } catch (Exception ex) {
            Log.e(TAG, "update failed", ex);
            String message = ex.getMessage();
            return new UpdateFailed(message != null ? message : "update failed");
        }
    }

    /**
     * Throws on download, hash, signature or file errors, leaving the active version and current
     * directory untouched if it fails before the preference write. The downloaded archive is
     * deleted in the finally block on both success and failure.
     */
    public static void installUpdate(Context context, VersionInfo versionInfo, ActionHandler reporter) throws IOException, NoSuchAlgorithmException {
        File cacheDirectory = context.getCacheDir();
        File downloadDirectory = new File(cacheDirectory, "h5-update");
        downloadDirectory.mkdirs();

        String version = versionInfo.version;
        String expectedSha256 = versionInfo.sha256;
        File archiveFile = new File(
                downloadDirectory,
                "h5-" + version + ".zip"
        );
        try {
            reporter.step("download");
            downloadFile(archiveFile, versionInfo.url);
            String actualSha256 = computeSha256(archiveFile);
            // computeSha256 yields lowercase hex, so the expected value is lowercased to make the
            // comparison case-insensitive.
            String normalizedExpected = expectedSha256.toLowerCase(Locale.ROOT);
            if (!actualSha256.equals(normalizedExpected)) {
                throw new IllegalStateException("sha256 mismatch: expect=" + expectedSha256 + " actual=" + actualSha256);
            }
            // The signature is checked against the hex digest string rather than the archive
            // bytes, so it holds only because the hash check above has already passed.
            if (!CheckUtil.verifySignature(context, actualSha256, versionInfo.signature)) {
                throw new IllegalStateException("signature verify failed");
            }

            reporter.step("activate");
            File versionsRoot = new File(context.getFilesDir(), "h5/versions");
            versionsRoot.mkdirs();
            // Unpacking goes to a dot-prefixed temporary directory so that a partly extracted
            // bundle is never named as a version. Dot-prefixed names are skipped by the version
            // listing in pruneOldVersions.
            File temporaryDirectory = new File(versionsRoot, ".tmp-" + version);
            File targetDirectory = new File(versionsRoot, version);
            CheckUtil.copyArchive(archiveFile, temporaryDirectory);
            if (targetDirectory.exists()) {
                FileWriters.deleteFile(targetDirectory);
            }
            // renameTo can fail, for example across file systems, so the fallback copies the tree
            // and removes the temporary one.
            if (!temporaryDirectory.renameTo(targetDirectory)) {
                FileWriters.copyFile(temporaryDirectory, targetDirectory);
                FileWriters.deleteFile(temporaryDirectory);
            }
            // The active version is written before current is switched. apply() saves
            // asynchronously, so the value is visible in memory at once.
            context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_ACTIVE_VERSION, version)
                    .apply();

            activateCurrent(context, targetDirectory);
            // Runs after the new version is active, so the just-installed directory is always
            // among those kept.
            pruneOldVersions(versionsRoot, version);
            Log.i(TAG, "activated H5 version " + version);
        } finally {
            archiveFile.delete();
        }
    }

    public static String getActiveVersion(Context context) {
        // Throws NullPointerException at once if context is null.
        context.getClass();
        String activeVersion = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ACTIVE_VERSION, "");
        // Returns "" when no version has been activated, which callers treat as no active bundle.
        return activeVersion != null ? activeVersion : "";
    }

    /**
     * current is a full copy of the version directory, not a link, so files/h5/versions stays
     * intact. The old current is moved aside before the new copy takes its name, and is deleted
     * only at the end. Between those steps current briefly does not exist.
     */
    public static void activateCurrent(Context context, File versionDirectory) throws IOException {
        File h5Directory = new File(context.getFilesDir(), "h5");
        h5Directory.mkdirs();
        File currentDirectory = new File(h5Directory, "current");
        // The timestamp suffix gives each activation its own temporary directory name.
        File temporaryDirectory = new File(h5Directory, ".current-tmp-" + System.currentTimeMillis());
        FileWriters.copyFile(versionDirectory, temporaryDirectory);

        File retiredDirectory = new File(h5Directory, ".current-old");
        if (retiredDirectory.exists()) {
            FileWriters.deleteFile(retiredDirectory);
        }
        // If the old current cannot be renamed away, it is deleted so that the rename below has a
        // free target.
        if (currentDirectory.exists() && !currentDirectory.renameTo(retiredDirectory)) {
            FileWriters.deleteFile(currentDirectory);
        }
        if (!temporaryDirectory.renameTo(currentDirectory)) {
            FileWriters.copyFile(temporaryDirectory, currentDirectory);
            FileWriters.deleteFile(temporaryDirectory);
        }
        FileWriters.deleteFile(retiredDirectory);
    }

    public static void downloadFile(File destinationFile, String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // The cast throws ClassCastException for URLs that do not open an HTTP connection.
        HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
        httpURLConnection.setConnectTimeout(3000);
        httpURLConnection.setReadTimeout((int) DOWNLOAD_TIMEOUT_MS);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setInstanceFollowRedirects(true);
        try {
            int responseCode = httpURLConnection.getResponseCode();
            // Only 2xx status codes are accepted; redirects are followed by the connection before
            // the status is read.
            if (200 > responseCode || responseCode >= 300) {
                throw new IllegalStateException("download HTTP " + responseCode);
            }
            InputStream source = httpURLConnection.getInputStream();
            try {
                FileOutputStream output = new FileOutputStream(destinationFile);
                try {
                    source.getClass();
                    ResourceUtils.copyTo(source, output);
                } catch (Throwable writerThrowable) {
                    ResourceUtils.closeFinally(output, writerThrowable);
                    throw writerThrowable;
                }
                output.close();
            } catch (Throwable fileThrowable) {
                ResourceUtils.closeFinally(source, fileThrowable);
                throw fileThrowable;
            }
            source.close();
        } finally {
            httpURLConnection.disconnect();
        }
    }

    /**
     * Returns the whole response body decoded as UTF-8. Shorter timeouts than the bundle download
     * apply: 3 s to connect and 5 s to read.
     */
    public static String fetchText(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
        httpURLConnection.setConnectTimeout(3000);
        httpURLConnection.setReadTimeout(5000);
        httpURLConnection.setRequestMethod("GET");
        httpURLConnection.setInstanceFollowRedirects(true);
        try {
            int responseCode = httpURLConnection.getResponseCode();
            if (200 > responseCode || responseCode >= 300) {
                throw new IllegalStateException("HTTP " + responseCode);
            }

            InputStream responseStream = httpURLConnection.getInputStream();
            responseStream.getClass();
            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.UTF_8), 8192);
            String text;
            try {
                text = NetworkUtils.readText(reader);
            } catch (Throwable primaryThrowable) {
                ResourceUtils.closeFinally(reader, primaryThrowable);
                throw primaryThrowable;
            }
            reader.close();
            return text;
        } finally {
            httpURLConnection.disconnect();
        }
    }

    /**
     * Returns -1, 0 or 1. The part lists are compared position by position, and missing positions
     * count as 0. So "1.2" equals "1.2.0", and "2.10" is greater than "2.9" because 10 > 9 as
     * numbers.
     */
    public static int compareVersions(String leftVersion, String rightVersion) {
        // Both calls throw NullPointerException for a null argument.
        leftVersion.getClass();
        rightVersion.getClass();
        ArrayList leftParts = parseVersionParts(leftVersion);
        ArrayList rightParts = parseVersionParts(rightVersion);
        int maxSize = Math.max(leftParts.size(), rightParts.size());
        for (int index = 0; index < maxSize; ++index) {
            long leftValue = index >= 0 && index < leftParts.size() ? ((Number)leftParts.get(index)).longValue() : 0L;
            long rightValue = index >= 0 && index < rightParts.size() ? ((Number)rightParts.get(index)).longValue() : 0L;
            if (leftValue == rightValue) {
                continue;
            }
            return leftValue < rightValue ? -1 : (leftValue != rightValue ? 1 : 0);
        }
        return 0;
    }

    /**
     * Splits on '.', '-' and '_' and keeps only the digits of each segment. Segments with no
     * digits are dropped, so "1.rc.2" gives [1, 2], "v3a" gives [3], and "" gives an empty list
     * that compares equal to all zeros.
     */
    public static ArrayList parseVersionParts(String version) {
        Iterable segments = StringUtils.split(version, new char[]{'.', '-', '_'});
        ArrayList parts = new ArrayList();
        Iterator iterator = segments.iterator();
        while (iterator.hasNext()) {
            StringBuilder digitsBuilder = new StringBuilder();
            String segment = (String) iterator.next();
            int length = segment.length();
            for (int index = 0; index < length; ++index) {
                char ch = segment.charAt(index);
                if (Character.isDigit(ch)) {
                    digitsBuilder.append(ch);
                }
            }
            Long parsedValue = StringUtils.toLongOrNull(digitsBuilder.toString());
            if (parsedValue != null) {
                parts.add(parsedValue);
            }
        }
        return parts;
    }

    /**
     * Keeps activeVersion plus the first other version directory in the comparator's order, and
     * deletes the rest. For example, with versions 1.0, 1.1 and 1.2 sorted as [1.2, 1.1, 1.0] and
     * 1.2 active, 1.0 is removed. A null listing, for example when the directory is unreadable,
     * makes it return without doing anything.
     */
    public static void pruneOldVersions(File versionsRoot, String activeVersion) {
        File[] childFiles = versionsRoot.listFiles();
        if (childFiles == null) {
            return;
        }

        ArrayList versionDirectories = new ArrayList();
        for (File childFile : childFiles) {
            if (!childFile.isDirectory()) {
                continue;
            }
            String name = childFile.getName();
            // Dot-prefixed directories are temporary extraction targets and are never counted as
            // versions here.
            if (!name.startsWith(".")) {
                versionDirectories.add(childFile);
            }
        }

        Comparator newestFirst = new FileAgeComparator(3);
        Iterable sortedDirectories;
        if (versionDirectories.size() <= 1) {
            sortedDirectories = new ArrayList(versionDirectories);
        } else {
            Object[] directoryArray = versionDirectories.toArray(new Object[0]);
            if (directoryArray.length > 1) {
                Arrays.sort(directoryArray, newestFirst);
            }
            sortedDirectories = Arrays.asList(directoryArray);
        }
        String[] protectedVersions = new String[]{activeVersion};
        LinkedHashSet retainedVersions = new LinkedHashSet();
        // The active version is placed first, so it is kept even if its directory is not in the
        // listing.
        retainedVersions.add(protectedVersions[0]);

        // Keep the active version and at most one other.
        for (File directory : (Iterable<File>) sortedDirectories) {
            // If the active version comes up in the sorted order, it is already in the set and
            // does not use up the one extra slot.
            if (retainedVersions.size() < 2) {
                retainedVersions.add(directory.getName());
            }
        }

        for (File directory : (Iterable<File>) sortedDirectories) {
            if (!retainedVersions.contains(directory.getName())) {
                Log.i(TAG, "prune old version " + directory.getName());
                FileWriters.deleteFile(directory);
            }
        }

        // The directory is listed again after pruning, then any leftover ".tmp-" extraction
        // directories from interrupted installs are removed.
        File[] orphanedDirectories = versionsRoot.listFiles();
        if (orphanedDirectories == null) {
            return;
        }

        ArrayList tempDirectories = new ArrayList();
        for (File orphanedDirectory : orphanedDirectories) {
            String name = orphanedDirectory.getName();
            if (name.startsWith(".tmp-")) {
                tempDirectories.add(orphanedDirectory);
            }
        }
        Iterator tempIterator = tempDirectories.iterator();
        while (tempIterator.hasNext()) {
            File tempDirectory = (File) tempIterator.next();
            FileWriters.deleteFile(tempDirectory);
        }
    }

    public static String computeSha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[16384];
            int byteCount;
            // read returns -1 at end of file, which ends the loop.
            while ((byteCount = inputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, byteCount);
            }
        } catch (Throwable readerThrowable) {
            ResourceUtils.closeFinally(inputStream, readerThrowable);
            throw readerThrowable;
        }
        inputStream.close();

        byte[] digestBytes = messageDigest.digest();
        StringBuilder digestBuilder = new StringBuilder();
        for (byte digestByte : digestBytes) {
            // "%02x" on a byte prints two hex digits even for negative values, so a 32-byte digest
            // always gives 64 lowercase characters.
            digestBuilder.append(String.format("%02x", digestByte));
        }
        return digestBuilder.toString();
    }

    /**
     * The stored timestamp is what the throttle in checkForUpdate measures against.
     */
    public static void recordCheckTime(Context context) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_CHECK_TS, System.currentTimeMillis())
                .apply();
    }
}
