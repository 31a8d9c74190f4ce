/*
 * Holds the key names of the parameters sent with every Temu gateway request, and describes them
 * as a list of name, required and description maps. TemuApiClient uses these constants when it
 * builds and signs the body.
 */
package qualevex.mllink.client.temu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Temu Open API 공통 파라미터 (모든 요청 body에 업무 파라미터와 함께 전송).
 */
public final class TemuCommonParams {

    public static final String TYPE = "type";
    public static final String APP_KEY = "app_key";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String TIMESTAMP = "timestamp";
    public static final String DATA_TYPE = "data_type";
    public static final String SIGN = "sign";

    /**
     * The value sent as data_type on every request.
     */
    public static final String DATA_TYPE_JSON = "JSON";

    private TemuCommonParams() {
    }

    /**
     * Entries keep insertion order, and access_token is the only optional one.
     */
    public static List<Map<String, Object>> spec() {
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(param(TYPE, true, "API type (예: bg.local.goods.add)"));
        list.add(param(APP_KEY, true, "Partner Platform app_key"));
        list.add(param(ACCESS_TOKEN, false, "셀러 인가 토큰 (accesstoken.create 호출 시 제외)"));
        list.add(param(TIMESTAMP, true, "요청 시각 (epoch seconds)"));
        list.add(param(DATA_TYPE, true, "응답 형식 — JSON"));
        list.add(param(SIGN, true, "sign 외 전체 파라미터를 이름순 정렬해 name+value 로 잇고 앞뒤에 app_secret 을 붙인 MD5 (대문자 hex)"));
        return list;
    }

    private static Map<String, Object> param(String name, boolean required, String description) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("required", required);
        map.put("description", description);
        return map;
    }
}
