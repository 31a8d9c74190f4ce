/*
 * Holds one problem found by a normalization check: the stage it came from, the field path and the
 * message. toMap renders it for responses, with the stage in its lowercase wire form.
 */
package qualevex.mllink.client.temu.normalization;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * 정규화 검증에서 찾은 문제 1건.
 */
@Getter
@RequiredArgsConstructor
public class TemuProductNormalizationIssue {

    private final TemuProductNormalizationStage stage;
    private final String field;
    private final String message;

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("stage", stage.wireValue());
        map.put("field", field);
        map.put("message", message);
        return map;
    }
}
