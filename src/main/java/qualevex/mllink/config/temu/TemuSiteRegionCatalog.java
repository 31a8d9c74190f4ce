/*
 * Holds a fixed, read-only table of marketplace sites, each with its code, numeric id, region
 * group, language list, weight and volume units and limits, currency and price limits, all built
 * once in the static initializer. Callers look a site up by code or id, or pass a region and an
 * optional configured site code to resolveSiteCode, which resolveProfile turns into a profile,
 * falling back to KR when nothing matches. SiteProfile.toMap and its rule helper turn a profile
 * into nested ordered maps, which allSitesSpec and guideSpec gather into one document. All state
 * is static and final and is built before any method runs, so the lookups need no call order.
 */
package qualevex.mllink.config.temu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Temu Site/Region 정책 — «Product Differences in site currency, volume» 기준.
 */
public final class TemuSiteRegionCatalog {

    /**
     * Keyed by each profile's site code exactly as written in the table, all uppercase;
     * findBySiteCode uppercases its input, so a lowercase key here could never be found.
     */
    private static final Map<String, SiteProfile> BY_SITE_CODE;
    /**
     * Keyed by numeric site id; if two rows shared an id, only the later profile would be
     * reachable through this map.
     */
    private static final Map<Integer, SiteProfile> BY_SITE_ID;
    /**
     * Maps an uppercased region name to the site code used when no site code is configured; every
     * target here is a code present in the table.
     */
    private static final Map<String, String> REGION_DEFAULT_SITE;

    static {
        // Insertion order in this list fixes the iteration order of both lookup maps and therefore
        // the order of the sites list in allSitesSpec.
        List<SiteProfile> list = new ArrayList<>();
        // The only row with lb and in units and the smaller maximums 9999.9 and 999.9; every other
        // row uses g and cm with 9_999_999.9 and 9999.9. The money tuple order is retail min,
        // retail max, base min, base max, integer flag.
        list.add(site("US", 100, "US", langs("en", "es", "fr", "pt-BR", "ru", "zh-Hans", "zh-Hant", "ar", "ko"),
                "lb", "in", "USD", dec(0.1, 9999.9), dec(0.1, 999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        // Differs from the usual decimal-currency row only in its base price minimum of 2.0
        // instead of 0.02.
        list.add(site("CA", 101, "GLO", langs("en", "fr", "es", "zh-Hans"),
                "g", "cm", "CAD", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 2.0, 99_999_999.99, false)));
        list.add(site("UK", 102, "EU", langs("en", "pl", "ro", "ru", "ar", "pt", "tr", "zh-Hans", "fr", "es"),
                "g", "cm", "GBP", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("AU", 103, "GLO", langs("en", "zh-Hans"),
                "g", "cm", "AUD", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("DE", 105, "EU", langs("de", "en", "ar", "tr", "ru", "ro", "pl", "uk", "hr", "it", "bg", "hu", "fr", "es"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("FR", 106, "EU", langs("fr", "en", "pt", "es", "it", "ru", "tr", "ar"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("IT", 107, "EU", langs("it", "en", "es", "de"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("NL", 108, "EU", langs("nl", "en", "tr", "ar", "pl", "ru"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("ES", 109, "EU", langs("es", "en", "fr", "ru"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("MX", 110, "GLO", langs("en", "es-MX"),
                "g", "cm", "MXN", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("PT", 111, "EU", langs("en", "pt"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("PL", 112, "EU", langs("en", "pl", "uk", "ru"),
                "g", "cm", "PLN", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("SE", 113, "EU", langs("sv", "en", "ar"),
                "g", "cm", "SEK", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("GR", 115, "EU", langs("el", "en"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        // JP, KR and NO are the only rows flagged as integer currency, with whole-number minimums
        // 1.0 and 2.0 and maximum 99_999_999.0, which matches the note text written by guideSpec.
        list.add(site("JP", 118, "GLO", langs("ja", "en", "zh-Hans", "vi", "pt-BR", "ko"),
                "g", "cm", "JPY", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(1.0, 99_999_999.0, 2.0, 99_999_999.0, true)));
        list.add(site("KR", 119, "GLO", langs("ko", "en", "zh-Hans", "vi", "ru"),
                "g", "cm", "KRW", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(1.0, 99_999_999.0, 2.0, 99_999_999.0, true)));
        // CZ and HU keep the integer flag false but raise both price minimums to 5.0.
        list.add(site("CZ", 137, "EU", langs("en", "cs", "uk", "ru"),
                "g", "cm", "CZK", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(5.0, 99_999_999.0, 5.0, 99_999_999.0, false)));
        list.add(site("HU", 138, "EU", langs("hu", "en"),
                "g", "cm", "HUF", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(5.0, 99_999_999.0, 5.0, 99_999_999.0, false)));
        list.add(site("DK", 139, "EU", langs("da", "en"),
                "g", "cm", "DKK", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("RO", 140, "EU", langs("en", "ro", "hu"),
                "g", "cm", "RON", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("BG", 141, "EU", langs("en", "bg"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("BE", 142, "GLO", langs("en", "fr", "nl", "tr"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("AT", 143, "EU", langs("en", "de", "ar", "tr"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("FI", 144, "EU", langs("en", "fi", "sv"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("SK", 145, "EU", langs("en", "cs", "hu", "sk"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("TR", 174, "EU", langs("tr", "en", "ar", "ru"),
                "g", "cm", "TRY", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("SI", 147, "EU", langs("de", "it", "fr", "es", "nl", "en", "zh-Hans", "pl", "ro", "pt", "hu", "da", "sv", "sl"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("IE", 116, "EU", langs("de", "it", "fr", "es", "nl", "en", "zh-Hans", "pl", "ro", "pt", "hu", "da", "sv", "el"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("LT", 148, "EU", langs("de", "it", "fr", "es", "nl", "en", "zh-Hans", "pl", "ro", "pt", "hu", "da", "sv", "el"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("HR", 146, "EU", langs("de", "it", "fr", "es", "nl", "en", "zh-Hans", "pl", "ro", "pt", "hu", "da", "sv", "el", "hr"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("BR", 132, "GLO", langs("en", "zh-Hans", "pt-BR"),
                "g", "cm", "BRL", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("EE", 149, "EU", langs("de", "it", "fr", "es", "nl", "en", "zh-Hans", "pl", "ro", "pt", "hu", "da", "sv", "el", "et"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("CH", 114, "EU", langs("de", "fr", "en", "it", "pt", "tr", "es"),
                "g", "cm", "CHF", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("AE", 122, "EU", langs("en", "ar"),
                "g", "cm", "AED", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("SA", 120, "EU", langs("ar", "en"),
                "g", "cm", "SAR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("LV", 150, "EU", langs("lv", "en", "ru"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("CY", 117, "EU", langs("en", "el", "ru", "tr"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));
        list.add(site("NO", 124, "EU", langs("nb", "en"),
                "g", "cm", "NOK", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(1.0, 99_999_999.0, 2.0, 99_999_999.0, true)));
        list.add(site("LU", 152, "EU", langs("en", "de", "fr", "pt"),
                "g", "cm", "EUR", dec(0.1, 9_999_999.9), dec(0.1, 9999.9), money(0.01, 99_999_999.99, 0.02, 99_999_999.99, false)));

        // LinkedHashMap keeps the list order; on a repeated code or id, put replaces the earlier
        // profile, so the later row wins.
        Map<String, SiteProfile> byCode = new LinkedHashMap<>();
        Map<Integer, SiteProfile> byId = new LinkedHashMap<>();
        for (SiteProfile p : list) {
            byCode.put(p.getSiteCode(), p);
            byId.put(p.getSiteId(), p);
        }
        // Wrapped read-only so callers cannot add or remove sites through these maps.
        BY_SITE_CODE = Collections.unmodifiableMap(byCode);
        BY_SITE_ID = Collections.unmodifiableMap(byId);

        // GLOBAL and GLO both map to KR, so a region written either way resolves to the same site;
        // EU maps to DE.
        Map<String, String> def = new LinkedHashMap<>();
        def.put("KR", "KR");
        def.put("US", "US");
        def.put("EU", "DE");
        def.put("GLOBAL", "KR");
        def.put("GLO", "KR");
        REGION_DEFAULT_SITE = Collections.unmodifiableMap(def);
    }

    private TemuSiteRegionCatalog() {
    }

    /**
     * Returns empty for null, empty or blank input rather than throwing; otherwise trims and
     * uppercases, so " de " finds the DE profile and an unknown code gives empty.
     */
    public static Optional<SiteProfile> findBySiteCode(String siteCode) {
        if (siteCode == null || siteCode.trim().isEmpty()) {
            return Optional.empty();
        }
        return Optional.ofNullable(BY_SITE_CODE.get(siteCode.trim().toUpperCase()));
    }

    /**
     * Autoboxes the id for the map lookup; an id not in the table, such as 104, gives empty.
     */
    public static Optional<SiteProfile> findBySiteId(int siteId) {
        return Optional.ofNullable(BY_SITE_ID.get(siteId));
    }

    /**
     * A non-blank configured code always wins and is returned trimmed and uppercased even if the
     * table has no such site; only when it is null or blank is the region consulted. Example:
     * region " eu " with no configured code becomes "EU" and yields "DE"; region "APAC" is not a
     * key and yields "KR".
     */
    public static String resolveSiteCode(String region, String configuredSiteCode) {
        if (configuredSiteCode != null && !configuredSiteCode.trim().isEmpty()) {
            return configuredSiteCode.trim().toUpperCase();
        }
        if (region != null && REGION_DEFAULT_SITE.containsKey(region.trim().toUpperCase())) {
            return REGION_DEFAULT_SITE.get(region.trim().toUpperCase());
        }
        // Last fallback, reached when the region is null or is not a key of REGION_DEFAULT_SITE.
        return "KR";
    }

    public static SiteProfile resolveProfile(String region, String configuredSiteCode) {
        // Because resolveSiteCode can return a code the table lacks, such as "XX" from a
        // configured "xx", the lookup may be empty and the KR profile is used instead, so this
        // returns a profile as long as KR stays in the table.
        return findBySiteCode(resolveSiteCode(region, configuredSiteCode)).orElse(BY_SITE_CODE.get("KR"));
    }

    /**
     * Builds a fresh map per site on each call, in table order; the language list inside each map
     * is the profile's own list, not a copy.
     */
    public static List<Map<String, Object>> allSitesSpec() {
        List<Map<String, Object>> out = new ArrayList<>();
        for (SiteProfile p : BY_SITE_CODE.values()) {
            out.add(p.toMap());
        }
        return out;
    }

    /**
     * The configured region and site code are echoed exactly as passed, including null or
     * untrimmed values, next to the profile resolveProfile actually chose, so a reader of the
     * output can see when a fallback happened.
     */
    public static Map<String, Object> guideSpec(String region, String configuredSiteCode) {
        SiteProfile active = resolveProfile(region, configuredSiteCode);
        Map<String, Object> root = new LinkedHashMap<>();
        // These label strings are written into the output as-is and are not derived from the table
        // rows.
        root.put("docVersion", "Product Differences in site currency, volume 2026-01-26");
        root.put("activeSite", active.toMap());
        root.put("configuredRegion", region);
        root.put("configuredSiteCode", configuredSiteCode);
        root.put("note", "US는 lb/in, 그 외 대부분 g/cm. KR/JP/NO는 정수 통화.");
        root.put("siteRegionModelEndpoint", "GET /temu/api/v1/order/siteRegionModel");
        root.put("sites", allSitesSpec());
        return root;
    }

    /**
     * Varargs already builds the array, so this only lets each table row read as a labelled
     * language list.
     */
    private static String[] langs(String... codes) {
        return codes;
    }

    /**
     * Two-element array read by index in site: index 0 is the minimum, index 1 the maximum.
     */
    private static double[] dec(double min, double max) {
        return new double[]{min, max};
    }

    /**
     * Packs mixed types into Object[]; the doubles and the boolean are autoboxed to Double and
     * Boolean, which is what the casts in site rely on.
     */
    private static Object[] money(double retailMin, double retailMax, double baseMin, double baseMax, boolean intCurrency) {
        return new Object[]{retailMin, retailMax, baseMin, baseMax, intCurrency};
    }

    /**
     * Adapts a compact table row into the full SiteProfile constructor; weight and volume decimal
     * places are fixed at 1 here, and the one currency code fills both base and retail currency.
     */
    private static SiteProfile site(
            String siteCode,
            int siteId,
            String siteRegion,
            String[] supportLanguages,
            String weightUnit,
            String volumeUnit,
            String currency,
            double[] weightRange,
            double[] volumeRange,
            Object[] moneyRange) {
        // Arrays.asList wraps the language array in a fixed-size list, so adding or removing
        // through getSupportLanguages throws UnsupportedOperationException. The casts take index 4
        // as the integer flag and 0 to 3 as retail min, retail max, base min and base max, in the
        // order the constructor expects.
        return new SiteProfile(
                siteCode,
                siteId,
                siteRegion,
                Arrays.asList(supportLanguages),
                weightUnit,
                1,
                weightRange[0],
                weightRange[1],
                volumeUnit,
                1,
                volumeRange[0],
                volumeRange[1],
                currency,
                currency,
                (Boolean) moneyRange[4],
                (Double) moneyRange[0],
                (Double) moneyRange[1],
                (Double) moneyRange[2],
                (Double) moneyRange[3]);
    }

    /**
     * One value object per site; it carries no validation, so limits and units are exactly what
     * the table row supplied.
     */
    public static final class SiteProfile {
        private final String siteCode;
        private final int siteId;
        private final String siteRegion;
        private final List<String> supportLanguages;
        private final String weightUnit;
        private final int weightDecimalPlaces;
        private final double weightMin;
        private final double weightMax;
        private final String volumeUnit;
        private final int volumeDecimalPlaces;
        private final double volumeMin;
        private final double volumeMax;
        private final String currencyBase;
        private final String currencyRetail;
        private final boolean integerCurrency;
        private final double retailPriceMin;
        private final double retailPriceMax;
        private final double basePriceMin;
        private final double basePriceMax;

        /**
         * Package-private, so profiles are normally created through the static table; arguments
         * are stored as given, with no null checks or copies.
         */
        SiteProfile(
                String siteCode,
                int siteId,
                String siteRegion,
                List<String> supportLanguages,
                String weightUnit,
                int weightDecimalPlaces,
                double weightMin,
                double weightMax,
                String volumeUnit,
                int volumeDecimalPlaces,
                double volumeMin,
                double volumeMax,
                String currencyBase,
                String currencyRetail,
                boolean integerCurrency,
                double retailPriceMin,
                double retailPriceMax,
                double basePriceMin,
                double basePriceMax) {
            this.siteCode = siteCode;
            this.siteId = siteId;
            this.siteRegion = siteRegion;
            this.supportLanguages = supportLanguages;
            this.weightUnit = weightUnit;
            this.weightDecimalPlaces = weightDecimalPlaces;
            this.weightMin = weightMin;
            this.weightMax = weightMax;
            this.volumeUnit = volumeUnit;
            this.volumeDecimalPlaces = volumeDecimalPlaces;
            this.volumeMin = volumeMin;
            this.volumeMax = volumeMax;
            this.currencyBase = currencyBase;
            this.currencyRetail = currencyRetail;
            this.integerCurrency = integerCurrency;
            this.retailPriceMin = retailPriceMin;
            this.retailPriceMax = retailPriceMax;
            this.basePriceMin = basePriceMin;
            this.basePriceMax = basePriceMax;
        }

        public String getSiteCode() {
            return siteCode;
        }

        public int getSiteId() {
            return siteId;
        }

        public String getSiteRegion() {
            return siteRegion;
        }

        /**
         * Returns the stored list itself, the same instance that toMap places into its output.
         */
        public List<String> getSupportLanguages() {
            return supportLanguages;
        }

        public String getWeightUnit() {
            return weightUnit;
        }

        public int getWeightDecimalPlaces() {
            return weightDecimalPlaces;
        }

        public double getWeightMin() {
            return weightMin;
        }

        public double getWeightMax() {
            return weightMax;
        }

        public String getVolumeUnit() {
            return volumeUnit;
        }

        public int getVolumeDecimalPlaces() {
            return volumeDecimalPlaces;
        }

        public double getVolumeMin() {
            return volumeMin;
        }

        public double getVolumeMax() {
            return volumeMax;
        }

        public String getCurrencyBase() {
            return currencyBase;
        }

        public String getCurrencyRetail() {
            return currencyRetail;
        }

        public boolean isIntegerCurrency() {
            return integerCurrency;
        }

        public double getRetailPriceMin() {
            return retailPriceMin;
        }

        public double getRetailPriceMax() {
            return retailPriceMax;
        }

        public double getBasePriceMin() {
            return basePriceMin;
        }

        public double getBasePriceMax() {
            return basePriceMax;
        }

        /**
         * Produces a new ordered map on each call with three nested groups, weight, volume and
         * currency, whose key order follows the put order. For JP the currency group holds base
         * and retail "JPY", integerCurrency true, retailPriceRange [1.0, 99999999.0] and
         * basePriceRange [2.0, 99999999.0].
         */
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("siteCode", siteCode);
            map.put("siteId", siteId);
            map.put("siteRegion", siteRegion);
            map.put("supportLanguageList", supportLanguages);
            map.put("weight", rule(
                    "unit", weightUnit,
                    "decimalPlaces", weightDecimalPlaces,
                    "min", weightMin,
                    "max", weightMax));
            map.put("volume", rule(
                    "unit", volumeUnit,
                    "decimalPlaces", volumeDecimalPlaces,
                    "min", volumeMin,
                    "max", volumeMax));
            map.put("currency", rule(
                    "base", currencyBase,
                    "retail", currencyRetail,
                    "integerCurrency", integerCurrency,
                    "retailPriceRange", Arrays.asList(retailPriceMin, retailPriceMax),
                    "basePriceRange", Arrays.asList(basePriceMin, basePriceMax)));
            return map;
        }

        /**
         * Reads the arguments as alternating key and value, turning each key into a string; an odd
         * argument count makes the last key read past the end and throws
         * ArrayIndexOutOfBoundsException. A repeated key keeps its first position but takes the
         * later value.
         */
        private static Map<String, Object> rule(Object... keyValues) {
            Map<String, Object> inner = new LinkedHashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) {
                inner.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
            }
            return inner;
        }
    }
}
