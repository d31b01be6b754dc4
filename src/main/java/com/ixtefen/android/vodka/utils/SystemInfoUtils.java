/*
 * Gathers device, OS, CPU and memory facts from android.os.Build, the Runtime, and files under
 * /proc and /sys, returning them as single values or as newline-separated report text.
 * getDeviceInfo composes a multi-line report from Build fields and the CPU helpers below. The file
 * readers catch their own errors and fall back to "Unavailable", availableProcessors() or 0, so
 * unreadable system files do not make them throw.
 */
package com.ixtefen.android.vodka.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Locale;
import java.util.regex.Pattern;

import timber.log.Timber;

public class SystemInfoUtils {

    /**
     * Get comprehensive device information
     */
    public static String getDeviceInfo() {
        // Uses the default locale, so the %d values follow local digit formatting.
        return String.format(Locale.getDefault(),
                "Model: %s\n" +
                        "Manufacturer: %s\n" +
                        "Brand: %s\n" +
                        "Product: %s\n" +
                        "Android version: %s (API %d)\n" +
                        "CPU ABI: %s\n" +
                        "CPU cores: %d\n" +
                        "CPU model: %s\n" +
                        "Hardware: %s\n" +
                        "Device: %s",
                Build.MODEL,
                Build.MANUFACTURER,
                Build.BRAND,
                Build.PRODUCT,
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                getCpuArchitecture(),
                getNumberOfCores(), // CPU cores count
                getCpuModel(), // CPU model information
                Build.HARDWARE, // Hardware information
                Build.DEVICE);
    }

    /**
     * Get Android version
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Get Android API level
     */
    public static int getAndroidApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Get CPU architecture (ABI)
     */
    public static String getCpuArchitecture() {
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the device's preferred ABI.
        return Build.SUPPORTED_ABIS[0]; // Primary ABI
    }

    /**
     * Get CPU model information by parsing /proc/cpuinfo
     */
    public static String getCpuModel() {
        // From API 31 the SoC model comes straight from Build; older releases scan /proc/cpuinfo
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 (API 31)
            return Build.SOC_MODEL;
        } else {
            String cpuModel = "Unavailable";
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Takes the first line beginning with "Hardware" or "model name", whichever
                    // comes first, and keeps the trimmed text after the colon: "model name : X"
                    // yields "X". A matching line without a colon is skipped and the scan
                    // continues.
                    if (line.startsWith("Hardware") || line.startsWith("model name")) {
                        String[] parts = line.split(":");
                        if (parts.length > 1) {
                            cpuModel = parts[1].trim();
                            break;
                        }
                    }
                }
                reader.close();
            } catch (Exception e) {
                // On any read error the default "Unavailable" is returned.
                Timber.e(e, "Error reading CPU model from /proc/cpuinfo");
            }
            return cpuModel;
        }
    }

    /**
     * Get number of CPU cores
     * This counts the cpuX entries under /sys/devices/system/cpu/
     */
    public static int getNumberOfCores() {
        try {
            File cpuDir = new File("/sys/devices/system/cpu/");
            // Matches names such as cpu0 or cpu12 as whole names, so sibling entries like cpufreq
            // or cpuidle are not counted.
            Pattern pattern = Pattern.compile("cpu[0-9]+");

            File[] files = cpuDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pattern.matcher(pathname.getName()).matches();
                }
            });
            // listFiles returns null when the directory cannot be listed; the count then falls
            // back to the processors visible to the runtime.
            return files != null ? files.length : Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    /**
     * Get total system memory in gigabytes from /proc/meminfo
     */
    public static int getTotalMemoryGigabytes() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // Only the first line of /proc/meminfo is read, and its second whitespace-separated
            // field is taken as the kilobyte count.
            String line = reader.readLine();
            if (line == null)
                return 0;

            String[] parts = line.split("\\s+");
            if (parts.length < 2)
                return 0;

            // Convert KB to GB and truncate decimal places
            long totalMemKb = Long.parseLong(parts[1]);
            // Integer division truncates: 7,864,320 kB gives 7680 MB and then 7 GB, and anything
            // under 1 GB gives 0.
            return (int) (totalMemKb / 1024 / 1024); // KB to GB: divide by 1024^2

        } catch (Exception e) {
            Timber.w(e, "Error reading total memory from /proc/meminfo");
            // 0 is also the result for an unreadable file, a short line or a non-numeric field, so
            // callers cannot tell failure from a reading under 1 GB.
            return 0;
        }
    }

    /**
     * Get device identifier
     */
    public static String getDeviceIdentifier() {
        // Joins manufacturer, model and board with hyphens; built from Build fields alone, it is
        // the same on every device sharing those three values.
        return String.format(Locale.getDefault(), "%s-%s-%s",
                Build.MANUFACTURER, Build.MODEL, Build.BOARD);
    }

    /**
     * Get phone model
     */
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Get phone manufacturer
     */
    public static String getPhoneManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Get platform - always returns "Android" since this utility is for Android
     */
    public static String getPlatform() {
        return "Android";
    }

    /**
     * Get build information
     */
    public static String getBuildInfo() {
        // Build.TIME is printed as its raw millisecond count, not as a formatted date.
        return String.format(Locale.getDefault(),
                "Build ID: %s\n" +
                        "Build Type: %s\n" +
                        "Build Tags: %s\n" +
                        "Build Time: %s",
                Build.ID,
                Build.TYPE,
                Build.TAGS,
                Build.TIME);
    }

    /**
     * Get memory information
     */
    public static String getMemoryInfo() {
        // These figures describe this app's Java heap, not device RAM.
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long allocatedMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();

        // Convert to MB for better readability
        long maxMemoryMB = maxMemory / (1024 * 1024);
        // "Total memory" in the report is the heap currently allocated (totalMemory), not the
        // maxMemory ceiling; 268,435,456 bytes prints as 256MB.
        long allocatedMemoryMB = allocatedMemory / (1024 * 1024);
        long freeMemoryMB = freeMemory / (1024 * 1024);
        return String.format(Locale.getDefault(),
                "Total memory: %dMB\n" +
                        "Free memory: %dMB\n" +
                        "Max memory: %dMB",
                allocatedMemoryMB,
                freeMemoryMB,
                maxMemoryMB);
    }
}
