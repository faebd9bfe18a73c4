/*
 * Identifies the set-top box the launcher runs on by parsing Build.DISPLAY as space-separated
 * tokens, where token 0 is the model name, token 1 a factory class and token 2 a date or firmware
 * number, together with Build.MANUFACTURER. The brand checks (isSmotreshkaBox, isMTSBox, isOTVBox,
 * isTTKBox, isVirginBox) test token 0 against fixed name lists. When a box carries one of the
 * generic names recognised by isModelWithUnifiedName, they fall back to the application
 * configuration. getModel folds the many branded names into one hardware Model, and
 * getAppInstallMethod maps that Model to an install strategy. Every method reads the build
 * constants afresh and keeps no state, so the call order does not matter.
 */
package tv.sybedor.mediaapp_launcher;

import android.os.Build;

/**
 * Most checks below need at least three tokens in Build.DISPLAY and treat a shorter string as an
 * unrecognised device rather than failing.
 */
public class KnownDevices {

    private static final String TAG = KnownDevices.class.getName();

    private static final String LIFESTREAM = "Lifestream";

    private static final String SMBOX_110 = "smbox110";
    private static final String SMBOX_111 = "smbox111";
    private static final String SMBOX_212 = "smbox212";
    private static final String SMBOX_212_L = "smbox212L";
    private static final String SMBOX_213 = "smbox213";
    private static final String SMBOX_213_L = "smbox213L";
    private static final String SMBOX_213_LA = "smbox213LA";
    private static final String SMBOX_303_NA = "smbox303NA";
    private static final String SMBOX_305_NA = "smbox305NA";
    private static final String SMBOX_306_RA = "smbox306RA";
    private static final String SMBOX_310_NA = "smbox310NA";
    private static final String SMBOX_313_MA = "smbox313MA";
    private static final String SMBOX_315_NA = "smbox315NA";
    private static final String SMBOX_316_RA = "smbox316RA";
    private static final String SMBOX_317_N = "smbox317N";
    private static final String SMBOX_323_L = "smbox323L";
    private static final String SMBOX_412_NA = "smbox412NA";
    private static final String SMBOX_413_NA = "smbox413NA";

    private static final String TTKBOX_213 = "ttkbox213";
    private static final String TTKBOX_213_L = "ttkbox213L";
    private static final String TTKBOX_214 = "ttkbox214";
    private static final String TTKBOX_303_NA = "ttkbox303NA";
    private static final String TTKBOX_315_NA = "ttkbox315NA";
    private static final String TTKBOX_316_RA = "ttkbox316RA";
    private static final String TTKBOX_317_N = "ttkbox317N";

    private static final String ALMABOX_213_LR3 = "almabox213LR3";

    private static final String VCBOX_213_LA = "vcbox213LA";
    private static final String VCBOX_213_L = "vcbox213L";

    private static final String OTVBOX_303_NA = "otvbox303NA";
    private static final String OTVBOX_306_RA = "otvbox306RA";
    private static final String OTVBOX_317_N = "otvbox317N";

    private static final String BOX_306_RA = "box306RA";
    private static final String BOX_316_RA = "box316RA";

    private static final String MTSTVBOX = "mtstvbox";
    private static final String MTSTVBOX_213 = "mtstvbox213";
    private static final String MTSTVBOX_213_L = "mtstvbox213L";
    private static final String MTSTVBOX_213_LA = "mtstvbox213LA";
    private static final String MTSTVBOX_303_NA = "mtstvbox303NA";
    private static final String MTSTVBOX_315_NA = "mtstvbox315NA";
    private static final String MTSTVBOX_316_RA = "mtstvbox316RA";
    private static final String MTSTVBOX_317_N = "mtstvbox317N";
    private static final String MTSTVBOX_317_RA = "mtstvbox317RA";
    private static final String MTS_BAD_REDBOX = "cheetah_oversea_p1-eng";

    private static final String SMBEAM_310_L = "sp310L";

    private static final String SMBOX_115_NA = "smbox115NA";

    private static final String MGTSBOX_213_LA = "mgtsbox213LA";

    private static final String TVPROGTECH_213_LA = "tvprogtech213LA";

    private static final String SMBOX_N_1 = "smboxn1";

    private static final String AKADOBOX_115_NA = "akadobox115NA";
    private static final String AKADOBOX_213_LA = "akadobox213LA";

    private static final String ALMABOX_213_LA = "almabox213LA";

    private static final String BOX905W2 = "RQ2A.210505.003";

    private static final String REDBOX_FACTORY = "redbox";
    private static final String KANLEETEK_FACTORY = "kanleetek";
    private static final String OURSTONE_FACTORY = "ourstone";
    private static final String SUNCHIP_FACTORY = "sunchip";

    private static final String SUNCHIP = "sunchip";
    private static final String SUNCHIP_DB = "sunchip-db";

    /**
     * Hardware families, each shared by several branded DISPLAY names. UNKNOWN covers any device
     * that getModel cannot place.
     */
    public enum Model {
        BOXN1,

        BOX110,
        BOX111,

        BOX115NA,

        BOX212,
        BOX212L,

        BOX213,
        BOX213L,
        BOX213LA,
        BOX213LR3,

        BOX214,

        BOX303NA,

        BOX305NA,

        BOX306RA,

        BOX310NA,

        BOX313MA,

        BOX315NA,

        BOX316RA,

        BOX317N,

        BOX317RA,

        BOX323L,

        BOX412NA,

        BOX413NA,

        BEAM310L,

        BOX905W2,

        UNKNOWN
    }

    /**
     * Ways an app can be installed on the box, chosen per Model by getAppInstallMethod.
     * PACKAGE_INSTALLER is the fallback for models with no specific rule.
     */
    public enum AppInstallMethod {
        PACKAGE_INSTALLER,
        PM_INSTALL_WITH_SU,
        PM_INSTALL_WITH_SYSTEM_KEY
    }

    /**
     * True when the manufacturer is Lifestream and token 0 is one of the listed smbox names.
     * Otherwise it is true only for a unified-name box when LauncherApp reports the Smotreshka
     * build, so a generic box306RA counts as Smotreshka only in that app.
     */
    public static boolean isSmotreshkaBox() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        // Java's split keeps the empty tokens between consecutive spaces, so a string such as
        // "smbox213  x y" splits into four items with an empty item 1. Token 0 is still correct in
        // that case.
        if (displayItems.length >= 3) {

            // compareTo returning 0 is plain string equality, and it is case-sensitive.
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {

                if (displayItems[0].compareTo(SMBOX_110) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_111) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_212) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_212_L) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_213) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_213_L) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_213_LA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_303_NA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_306_RA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_316_RA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_313_MA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_315_NA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(SMBOX_317_N) == 0) {
                    return true;
                }
            }
        }

        // Reached when no listed name matched. It covers generic-name boxes whose brand comes from
        // the build rather than the firmware.
        return isModelWithUnifiedName() && LauncherApp.isSmotreshka();
    }

    /**
     * Matches only the smboxn1 name on a Lifestream device. It has no unified-name fallback,
     * unlike the broader brand checks.
     */
    public static boolean isSmotreshkaBoxFromNAG() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {

                return displayItems[0].compareTo(SMBOX_N_1) == 0;
            }
        }

        return false;
    }

    /**
     * Matches only the sp310L name on a Lifestream device, with no fallback to the application
     * config.
     */
    public static boolean isSmotreshkaBeam() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {

                return displayItems[0].compareTo(SMBEAM_310_L) == 0;
            }
        }

        return false;
    }

    /**
     * Lifestream devices match on any of the listed mtstvbox names. The redbox build name is
     * checked outside the manufacturer test, so it matches whatever Build.MANUFACTURER says.
     */
    public static boolean isMTSBox() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {

                if (displayItems[0].compareTo(MTSTVBOX) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(MTSTVBOX_213) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(MTSTVBOX_213_L) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(MTSTVBOX_213_LA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(MTSTVBOX_303_NA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(MTSTVBOX_315_NA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(MTSTVBOX_316_RA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(MTSTVBOX_317_N) == 0) {
                    return true;
                }
            }

            // Needs only the three-token condition and no manufacturer match.
            if (displayItems[0].compareTo(MTS_BAD_REDBOX) == 0) {
                return true;
            }
        }

        // The fallback compares the compiled application id, so a generic-name box reports as an
        // MTS box only in the MTS build.
        return isModelWithUnifiedName() && ApplicationConfig.app == ApplicationConfig.APPLICATION_MTSTV;
    }

    /**
     * Same pattern as isMTSBox for the three otvbox names, with the fallback tied to the OTV
     * application id.
     */
    public static boolean isOTVBox() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {

                if (displayItems[0].compareTo(OTVBOX_303_NA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(OTVBOX_306_RA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(OTVBOX_317_N) == 0) {
                    return true;
                }
            }
        }

        return isModelWithUnifiedName() && ApplicationConfig.app == ApplicationConfig.APPLICATION_OTV;
    }

    /**
     * Same pattern for the ttkbox names, with the fallback tied to the TTK application id.
     */
    public static boolean isTTKBox() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {

                if (displayItems[0].compareTo(TTKBOX_213) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(TTKBOX_213_L) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(TTKBOX_214) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(TTKBOX_303_NA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(TTKBOX_315_NA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(TTKBOX_316_RA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(TTKBOX_317_N) == 0) {
                    return true;
                }
            }
        }

        return isModelWithUnifiedName() && ApplicationConfig.app == ApplicationConfig.APPLICATION_TTKTV;
    }

    /**
     * Same pattern for the two vcbox names, with the fallback tied to the Virgin application id.
     */
    public static boolean isVirginBox() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {

                if (displayItems[0].compareTo(VCBOX_213_L) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(VCBOX_213_LA) == 0) {
                    return true;
                }
            }
        }

        return isModelWithUnifiedName() && ApplicationConfig.app == ApplicationConfig.APPLICATION_VIRGIN;
    }

    /**
     * Returns raw token 0 for Lifestream devices and "" for any other manufacturer or for a
     * DISPLAY with fewer than three tokens. Callers therefore cannot tell "not Lifestream" from
     * "malformed DISPLAY".
     */
    public static String getLifestreamDevicesName() {
        if (Build.MANUFACTURER.compareTo(LIFESTREAM) != 0) {
            return "";
        }

        final String displayString = Build.DISPLAY;
        final String[] displayItems = displayString.split(" ");

        if (displayItems.length >= 3) {
            return displayItems[0];
        }

        return "";
    }

    /**
     * Maps token 0 to a hardware family. For example, "ttkbox316RA", "mtstvbox316RA", "smbox316RA"
     * and the generic "box316RA" all yield BOX316RA.
     */
    public static Model getModel() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length < 3) {
            return Model.UNKNOWN;
        }

        //Filter by prebuild model
        if (displayItems[1].equals(BOX905W2)) {
            return Model.BOX905W2;
        }

        // Everything past this point applies only to Lifestream firmware. Other manufacturers with
        // three or more tokens get UNKNOWN.
        if (!LIFESTREAM.equals(Build.MANUFACTURER))
            return Model.UNKNOWN;

        final String model = displayItems[0];

        // A String switch uses equals, so names must match exactly, case included. Any name
        // missing from the cases, including a new brand prefix, falls through to UNKNOWN.
        switch (model) {
            case SMBOX_N_1:
                return Model.BOXN1;
            case BOX_306_RA:
            case OTVBOX_306_RA:
            case SMBOX_306_RA:
                return Model.BOX306RA;
            case BOX_316_RA:
            case MTSTVBOX_316_RA:
            case TTKBOX_316_RA:
            case SMBOX_316_RA:
                return Model.BOX316RA;
            case ALMABOX_213_LR3:
                return Model.BOX213LR3;
            case VCBOX_213_L:
            case MTSTVBOX_213_L:
            case SMBOX_213_L:
            case TTKBOX_213_L:
                return Model.BOX213L;
            case MTSTVBOX_317_N:
            case SMBOX_317_N:
            case OTVBOX_317_N:
            case TTKBOX_317_N:
                return Model.BOX317N;
            case TTKBOX_303_NA:
            case OTVBOX_303_NA:
            case SMBOX_303_NA:
            case MTSTVBOX_303_NA:
                return Model.BOX303NA;
            case TTKBOX_315_NA:
            case MTSTVBOX_315_NA:
            case SMBOX_315_NA:
                return Model.BOX315NA;
            case TVPROGTECH_213_LA:
            case MGTSBOX_213_LA:
            case AKADOBOX_213_LA:
            case SMBOX_213_LA:
            case ALMABOX_213_LA:
            case VCBOX_213_LA:
            case MTSTVBOX_213_LA:
                return Model.BOX213LA;
            case SMBEAM_310_L:
                return Model.BEAM310L;
            case MTSTVBOX_213:
            case SMBOX_213:
            case TTKBOX_213:
                return Model.BOX213;
            case SMBOX_212_L:
                return Model.BOX212L;
            case SMBOX_323_L:
                return Model.BOX323L;
            case MTSTVBOX:
            case SMBOX_110:
                return Model.BOX110;
            case SMBOX_111:
                return Model.BOX111;
            case SMBOX_212:
                return Model.BOX212;
            case TTKBOX_214:
                return Model.BOX214;
            case MTSTVBOX_317_RA:
                return Model.BOX317RA;
            case AKADOBOX_115_NA:
            case SMBOX_115_NA:
            // The redbox build name is grouped with the 115NA family. It can only reach this case
            // when the manufacturer is Lifestream, even though isMTSBox accepts it from any
            // manufacturer.
            case MTS_BAD_REDBOX:
                return Model.BOX115NA;
            case SMBOX_305_NA:
                return Model.BOX305NA;
            case SMBOX_310_NA:
                return Model.BOX310NA;
            case SMBOX_313_MA:
                return Model.BOX313MA;
            case SMBOX_412_NA:
                return Model.BOX412NA;
            case SMBOX_413_NA:
                return Model.BOX413NA;
        }

        return Model.UNKNOWN;
    }

    /**
     * Chooses the install strategy from getModel. BOX905W2 and UNKNOWN have no case and get
     * PACKAGE_INSTALLER, so adding a Model constant without a case here silently gives it the
     * package installer.
     */
    public static AppInstallMethod getAppInstallMethod() {
        Model currentModel = getModel();

        switch (currentModel) {
            case BOXN1:
                return AppInstallMethod.PM_INSTALL_WITH_SU;

            case BOX303NA:
            case BOX310NA:
            case BOX315NA:
                return AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;

            case BOX412NA:
            case BOX413NA:
                return AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;

            case BOX306RA:
            case BOX316RA:
                return AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;

            case BOX212:
            case BOX212L:
                return AppInstallMethod.PM_INSTALL_WITH_SU;

            case BOX213:
            case BOX213L:
            case BOX213LA:
                return AppInstallMethod.PM_INSTALL_WITH_SU;

            case BOX213LR3:
                return AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;

            // BOX214 defaults to the system-key method. Only the exact ttkbox214 / sunchip /
            // fixed-date firmware tuple switches to su, so other sunchip builds of this model keep
            // the system key.
            case BOX214:
                AppInstallMethod result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                // The "default" flavor argument always satisfies compareModel's flavor test, so
                // the result depends only on the DISPLAY tokens and manufacturer.
                if(compareModel(TTKBOX_214, SUNCHIP, "20171026", "default")){
                    result = AppInstallMethod.PM_INSTALL_WITH_SU;
                }

                return result;

            case BEAM310L:
                return AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;

            case BOX317N:
            case BOX317RA:
            case BOX323L:
                return AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;

            case BOX110:
            case BOX111:
                return AppInstallMethod.PM_INSTALL_WITH_SU;
            case BOX115NA:
                return AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;

            case BOX305NA:
            case BOX313MA:
                return AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
        }

        return AppInstallMethod.PACKAGE_INSTALLER;
    }

    /**
     * True only for a Lifestream device whose first three tokens are exactly ttkbox213L, sunchip
     * and that one date string. Any other build of the same model gives false.
     */
    public static boolean isTTK213LSunchip20170605() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {
            final String model = displayItems[0];
            final String factoryClass = displayItems[1];
            final String date = displayItems[2];

            // LIFESTREAM.equals is used here, so a null manufacturer yields false instead of
            // throwing.
            if (LIFESTREAM.equals(Build.MANUFACTURER) && TTKBOX_213_L.equals(model) && SUNCHIP.equals(factoryClass) && "20170605".equals(date)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares the device's model, factory class and date tokens with the arguments, requiring
     * Lifestream as manufacturer. argFlavor is not read from DISPLAY: it is only checked to be
     * "default", so any other flavor makes the result false.
     */
    public static boolean compareModel(String argModel, String argFactoryClass, String argDate, String argFlavor) {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {
            final String model = displayItems[0];
            final String factoryClass = displayItems[1];
            final String date = displayItems[2];

            // The arguments are dereferenced with equals, so passing null for argModel,
            // argFactoryClass, argDate or argFlavor throws NullPointerException once DISPLAY has
            // three tokens.
            if (LIFESTREAM.equals(Build.MANUFACTURER) && argModel.equals(model) && argFactoryClass.equals(factoryClass) && argDate.equals(date) && argFlavor.equals("default")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns token 2 as text with no manufacturer check, or "" when there are fewer than three
     * tokens.
     */
    public static String getFirmwareVersionStr() {
        // Splitting on runs of whitespace means "a  b c" yields three tokens, whereas the
        // single-space splits elsewhere in this class would see an empty token 1 for the same
        // string.
        final String[] displayItems = Build.DISPLAY.split("\\s+");

        if (displayItems.length >= 3) {
            return displayItems[2];
        }

        return "";
    }

    /**
     * Parses token 2 as a decimal int. For example, "smbox213 sunchip 1234" gives 1234, while a
     * non-numeric token or a value beyond int range prints the stack trace and gives 0. A result
     * of 0 therefore means either "no version" or "unparseable".
     */
    public static int getFirmwareVersion() {
        final String[] displayItems = Build.DISPLAY.split("\\s+");

        if (displayItems.length >= 3) {

            try {
                return Integer.parseInt(displayItems[2]);
            } catch (NullPointerException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    /**
     * Returns token 0 as the brand name unless the box uses a generic name, in which case the name
     * says nothing about the brand and "" is returned. The manufacturer is not checked.
     */
    public static String getBrandedModel() {
        if (isModelWithUnifiedName()) {
            return "";
        }

        final String[] displayItems = Build.DISPLAY.split("\\s+");

        if (displayItems.length >= 3) {
            return displayItems[0];
        }

        return "";
    }

    /**
     * True for the two generic names shared across brands, and only on Lifestream devices. The
     * brand checks rely on this to decide when to consult the application config instead of the
     * firmware name.
     */
    public static boolean isModelWithUnifiedName() {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {

                if (displayItems[0].compareTo(BOX_306_RA) == 0) {
                    return true;
                }

                if (displayItems[0].compareTo(BOX_316_RA) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * When token 0 is mtstvbox316RA, the mtstvbox317RA name is returned whatever model was passed
     * in, with no manufacturer check. In every other case the argument comes back unchanged, null
     * included.
     */
    public static String changeMTSBoxModelIfNeeded(String model) {
        final String[] displayItems = Build.DISPLAY.split(" ");

        if (displayItems.length >= 3) {
            if (MTSTVBOX_316_RA.equals(displayItems[0])) {
                return MTSTVBOX_317_RA;
            }
        }

        return model;
    }

    /**
     * Equivalent to getModel returning UNKNOWN. That covers non-Lifestream devices (except the
     * BOX905W2 match), short DISPLAY strings and unlisted names.
     */
    public static boolean isUnknownModel() {
        return getModel() == Model.UNKNOWN;
    }
}
