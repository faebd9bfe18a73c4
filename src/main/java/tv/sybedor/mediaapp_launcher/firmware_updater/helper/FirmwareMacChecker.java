/*
 * Checks a device's Ethernet and Wi-Fi MAC addresses against the MAC filter files named in a
 * FirmwareInfo. A Builder collects the loader, logger, firmware info, base URL and both addresses,
 * and build() hands them to the private constructor. check() then creates one FirmwareMacFilter
 * for each filter file that is named, using the URL baseUrl + "/" + file name. The check passes if
 * either present filter accepts its address, or if no filter file is named at all.
 */
package tv.sybedor.mediaapp_launcher.firmware_updater.helper;

import tv.sybedor.mediaapp_launcher.common.LogCallback;
import tv.sybedor.mediaapp_launcher.firmware_updater.model.FirmwareInfo;

public class FirmwareMacChecker {

    private final Loader loader;
    private final LogCallback logger;
    private final FirmwareInfo firmwareInfo;
    private final String baseUrl;
    private final String ethMac;
    private final String wifiMac;

    private FirmwareMacChecker(Builder builder) {
        this.loader = builder.loader;
        this.logger = builder.logger;
        this.firmwareInfo = builder.firmwareInfo;
        this.baseUrl = builder.baseUrl;
        this.ethMac = builder.ethMac;
        this.wifiMac = builder.wifiMac;
    }

    /**
     * Once any filter file is named, this returns true only when a present file accepts its
     * address. For example, with an Ethernet file that rejects and no Wi-Fi file, the result is
     * (true && false) || (false && true) = false.
     */
    public boolean check() {
        String ethMacFilterFile = firmwareInfo.getEthMacFilterFile();
        String wifiMacFilterFile = firmwareInfo.getWifiMacFilterFile();
        boolean hasEthMacFilterFile = ethMacFilterFile != null && !ethMacFilterFile.isEmpty();
        boolean hasWifiMacFilterFile = wifiMacFilterFile != null && !wifiMacFilterFile.isEmpty();
        if (!hasEthMacFilterFile && !hasWifiMacFilterFile) {
            logger.onLog("there aren't mac filter files");
            return true;
        }

        boolean ethMacCheck = true;
        if (hasEthMacFilterFile) {
            String ethFileUrl = baseUrl + "/" + ethMacFilterFile;
            ethMacCheck = new FirmwareMacFilter(loader, ethFileUrl, ethMac, logger).check();
        }
        // ANDing with the presence flag makes an absent file log false, even though ethMacCheck
        // keeps its default of true.
        logger.onLog("ethMacCheck: " + (hasEthMacFilterFile && ethMacCheck));

        boolean wifiMacCheck = true;
        if (hasWifiMacFilterFile) {
            String wifiFileUrl = baseUrl + "/" + wifiMacFilterFile;
            wifiMacCheck = new FirmwareMacFilter(loader, wifiFileUrl, wifiMac, logger).check();
        }
        logger.onLog("wifiMacCheck: " + (hasWifiMacFilterFile && wifiMacCheck));

        // The true defaults are masked by the presence flags, so a filter whose file is not named
        // can never satisfy the OR on its own.
        boolean ret = (hasEthMacFilterFile && ethMacCheck) || (hasWifiMacFilterFile && wifiMacCheck);
        logger.onLog("checker result: " + ret);

        return ret;
    }

    @Override
    public String toString() {
        return "FirmwareMacChecker{" +
                "loader=" + loader +
                ", logger=" + logger +
                ", firmwareInfo=" + firmwareInfo +
                ", baseUrl='" + baseUrl + '\'' +
                ", ethMac='" + ethMac + '\'' +
                ", wifiMac='" + wifiMac + '\'' +
                '}';
    }

    public static final class Builder {
        private Loader loader;
        private LogCallback logger;
        private FirmwareInfo firmwareInfo;
        private String baseUrl;
        private String ethMac;
        private String wifiMac;

        public Builder loader(Loader val) {
            loader = val;
            return this;
        }

        public Builder logger(LogCallback val) {
            logger = val;
            return this;
        }

        public Builder firmwareInfo(FirmwareInfo val) {
            firmwareInfo = val;
            return this;
        }

        public Builder baseUrl(String val) {
            baseUrl = val;
            return this;
        }

        public Builder ethMac(String val) {
            ethMac = val;
            return this;
        }

        public Builder wifiMac(String val) {
            wifiMac = val;
            return this;
        }

        /**
         * No field is validated here. check() dereferences firmwareInfo and logger, so both must
         * be set. A null baseUrl or file name would be concatenated as the text "null" into the
         * URL.
         */
        public FirmwareMacChecker build() {
            return new FirmwareMacChecker(this);
        }
    }
}
