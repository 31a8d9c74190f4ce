/*
 * Accumulates ordered guide steps and wraps them into a guide map; the guide classes chain add
 * calls and finish with guide.
 */
package qualevex.mllink.client.temu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 가이드 문서의 단계 목록 (M-Link 엔드포인트 + Temu type).
 */
public final class TemuGuideSteps {

    private final List<Map<String, Object>> steps = new ArrayList<>();

    public TemuGuideSteps add(String title, String endpoint, String temuType) {
        Map<String, Object> step = new LinkedHashMap<>();
        // order starts at 1 and follows the order of the add calls.
        step.put("order", steps.size() + 1);
        step.put("title", title);
        step.put("endpoint", endpoint);
        if (temuType != null) {
            step.put("temuType", temuType);
        }
        steps.add(step);
        return this;
    }

    /** docName, steps, 그리고 추가 항목(key, value 쌍)으로 가이드 맵을 만든다. */
    public Map<String, Object> guide(String docName, Object... extras) {
        Map<String, Object> guide = new LinkedHashMap<>();
        guide.put("doc", docName);
        // The builder's own list is stored, not a copy, so later add calls also show up in a guide
        // map already returned.
        guide.put("steps", steps);
        // Extras are read in pairs. An odd trailing item is ignored, and a repeated key, even doc
        // or steps, overwrites the earlier value.
        for (int i = 0; i + 1 < extras.length; i += 2) {
            guide.put(String.valueOf(extras[i]), extras[i + 1]);
        }
        return guide;
    }
}
