/*
 * Holds a fixed table linking each region abbreviation to its order-API regionId, product-API
 * siteId, data deployment area and semi- and local-seller availability. Rows are built once, made
 * unmodifiable, and read by other catalogs through the package-private rows and findRow. The
 * public methods derive views such as availability lists and a compact id map.
 */
package qualevex.mllink.config.temu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 주문용 regionId ↔ 상품용 siteId 카탈로그 (Model Site and Region).
 */
public final class TemuSiteRegionModelCatalog {

    private static final List<Map<String, Object>> ROWS;

    static {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("KR", 185, 119, "GLOBAL", true, null));
        rows.add(row("US", 211, 100, "US", true, true));
        rows.add(row("JP", 100, 118, "GLOBAL", true, true));
        rows.add(row("UK", 210, 102, "EU", true, true));
        rows.add(row("DE", 76, 105, "EU", true, true));
        rows.add(row("VN", 217, 187, "GLOBAL", true, null));
        rows.add(row("BR", 30, 132, "GLOBAL", true, null));
        ROWS = Collections.unmodifiableList(rows);
    }

    private TemuSiteRegionModelCatalog() {
    }

    /**
     * The int arguments are stored as boxed Integer, which the cast in brazilRegionId depends on;
     * the Boolean flags may be null.
     */
    private static Map<String, Object> row(String abbr, int regionId, int siteId, String deployment,
                                           Boolean semi, Boolean local) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("regionAbbr", abbr);
        map.put("regionId", regionId);
        map.put("siteId", siteId);
        map.put("dataDeploymentArea", deployment);
        map.put("semiSellerAvailable", semi);
        map.put("localSellerAvailable", local);
        // Each row is read-only, as is the list around it, so callers of rows and spec cannot
        // alter the table.
        return Collections.unmodifiableMap(map);
    }

    static List<Map<String, Object>> rows() {
        return ROWS;
    }

    static Map<String, Object> findRow(String regionAbbr) {
        for (Map<String, Object> row : ROWS) {
            // The match is exact and case-sensitive: "BR" finds the row, while "br" ends in
            // IllegalArgumentException.
            if (row.get("regionAbbr").equals(regionAbbr)) {
                return row;
            }
        }
        throw new IllegalArgumentException("unknown regionAbbr " + regionAbbr);
    }

    public static Map<String, Object> spec() {
        Map<String, Object> sellerCenters = new LinkedHashMap<>();
        sellerCenters.put("SEMI", "agentseller.temu.com");
        sellerCenters.put("LOCAL", "seller.temu.com");
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("sellerCenters", sellerCenters);
        spec.put("rows", ROWS);
        return spec;
    }

    public static List<String> listSemiSellerAvailable() {
        // With the table above, this gives all seven abbreviations; the local list gives US, JP,
        // UK and DE.
        return listWhereTrue("semiSellerAvailable");
    }

    public static List<String> listLocalSellerAvailable() {
        return listWhereTrue("localSellerAvailable");
    }

    /** regionAbbr → {regionId, siteId}. */
    public static Map<String, Object> compactSpec() {
        // Example: "KR" maps to {regionId 185, siteId 119}; keys follow row order.
        Map<String, Object> compact = new LinkedHashMap<>();
        for (Map<String, Object> row : ROWS) {
            Map<String, Object> ids = new LinkedHashMap<>();
            ids.put("regionId", row.get("regionId"));
            ids.put("siteId", row.get("siteId"));
            compact.put(String.valueOf(row.get("regionAbbr")), ids);
        }
        return compact;
    }

    private static List<String> listWhereTrue(String field) {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> row : ROWS) {
            // Boolean.TRUE.equals counts both null and false as unavailable; the result follows
            // row order.
            if (Boolean.TRUE.equals(row.get(field))) {
                list.add(String.valueOf(row.get("regionAbbr")));
            }
        }
        return list;
    }
}
