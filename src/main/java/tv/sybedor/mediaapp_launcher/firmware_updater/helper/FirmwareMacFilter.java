/*
 * Tests one MAC address against a filter file that Loader delivers line by line. The constructor
 * normalises the address to lower case with colons and parses it to a BigInteger. check() passes
 * each line to checkMacAddress, which accepts an exact address or an inclusive "from - to" range
 * compared numerically. A Result holder records any match made inside the lambda.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import java.io.IOException;
import java.math.BigInteger;

import tv.sybedor.mediaapp_launcher.common.LogCallback;

public class FirmwareMacFilter {

    private final Loader loader;
    private final LogCallback logger;
    private final String macFilterFileUrl;
    private final String macAdrStr;
    private final BigInteger macAdrInt;

    public FirmwareMacFilter(Loader loader, String macFilterFileUrl, String macAddress, LogCallback logger) {
        this.loader = loader;
        this.macFilterFileUrl = macFilterFileUrl;
        this.logger = logger;

        this.macAdrStr = macAddress == null ? null : macAddress.trim().toLowerCase().replace("-", ":");
        this.macAdrInt = parseMacAddressAsBigInt(macAdrStr);
    }

    /**
     * An empty URL passes. A missing or unparsable address fails. Load errors are only logged, so
     * the result is then true only if a matching line was seen before the failure.
     */
    public boolean check() {
        if (macFilterFileUrl == null || macFilterFileUrl.isEmpty()) {
            return true;
        }

        if (macAdrStr == null || macAdrStr.isEmpty() || macAdrInt == null) {
            return false;
        }

        // The lambda cannot reassign a local boolean, so the match flag lives in this mutable
        // holder.
        Result result = new Result();

        try {
            loader.loadMacFilterFile(macFilterFileUrl, line -> {
                boolean ret = checkMacAddress(line, macAdrStr, macAdrInt);
                if (ret) {
                    result.hasMacAddress = true;
                }
                return ret;
            });
        } catch (IOException | IllegalArgumentException e) {
            logger.onLog("can't load mac filter file: " + e);
        }

        return result.hasMacAddress;
    }

    public boolean checkMacAddress(String line, String macAdr, BigInteger macAdrInt) {
        if (line == null || line.isEmpty() || macAdr == null || macAdrInt == null) {
            return false;
        }

        line = line.trim().toLowerCase();
        // a line is either a single address or a range "<from> - <to>"
        String[] macInfo = line.split("(\\s+)(-)(\\s+)");

        if (macInfo.length == 2) {
            BigInteger macAdrFrom = parseMacAddressAsBigInt(macInfo[0]);
            BigInteger macAdrTo = parseMacAddressAsBigInt(macInfo[1]);
            if (macAdrFrom == null || macAdrTo == null) {
                return false;
            }
            // Example: with the range "00:11:22:33:44:00 - 00:11:22:33:44:ff" and the address
            // 00:11:22:33:44:10, the values are 0x1122334400 <= 0x1122334410 <= 0x11223344ff, so
            // the result is true.
            return macAdrFrom.compareTo(macAdrInt) <= 0 && macAdrTo.compareTo(macAdrInt) >= 0;
        }

        // Converting dashes to colons lets lines in either notation match the colon-normalised
        // address.
        return macAdr.equals(line.replace("-", ":"));
    }

    /**
     * Accepts exactly six two-character groups joined entirely by colons or entirely by dashes;
     * anything else returns null. For example, "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff" and is
     * parsed as hex.
     */
    public BigInteger parseMacAddressAsBigInt(String macAddress) {
        if (macAddress == null || macAddress.isEmpty()) {
            return null;
        }

        String[] hexTuples = macAddress.split(":");
        if (hexTuples.length == 6) {
            if (!isMacPartsValid(hexTuples)) {
                return null;
            }
            return toBigInt(macAddress.replace(":", ""));
        }

        String[] hexDblTuples = macAddress.split("-");
        if (hexDblTuples.length == 6) {
            if (!isMacPartsValid(hexDblTuples)) {
                return null;
            }
            return toBigInt(macAddress.replace("-", ""));
        }

        return null;
    }

    private boolean isMacPartsValid(String[] parts) {
        for (String part : parts) {
            if (part.length() != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Groups of the right length that are not hex, such as "zz", throw NumberFormatException,
     * which is mapped to null.
     */
    private BigInteger toBigInt(String macAdrStr) {
        try {
            return new BigInteger(macAdrStr, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static class Result {
        boolean hasMacAddress = false;
    }
}
