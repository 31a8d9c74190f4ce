/*
 * Maps the numeric result codes of the Temu Open API gateway to a default message and a longer
 * description, grouped by the code's leading digit (1 success, 2 business, 3 parameter, 4 system,
 * 5 permission, 6 internal interface, 7 business service). fromCode turns a code read from a
 * gateway response into a constant. formatMessage builds one log or exception text from that
 * constant plus whatever message the gateway sent. resolveHint adds a remedy text for a subset of
 * the codes. Every field is final, so the constants can be shared freely across threads.
 */
package qualevex.mllink.exception.temu;

import java.util.Arrays;
import java.util.Optional;

/**
 * Temu Open API 게이트웨이 오류코드.
 */
public enum TemuGatewayErrorCode {

    // 성공 (Success)
    SUCCESS(1_000_000, "SUCCESS", "SUCCESS."),

    // 비즈니스 오류 (Business error)
    BUSINESS_EXCEPTION(2_000_000, "BUSINESS_EXCEPTION", "Call Internal API failed."),

    // 인자 오류 (Parameter error)
    BAD_PARAMS(3_000_000, "BAD_PARAMS", "BAD_PARAMS."),
    SIGN_INVALID(3_000_001, "SIGN_UNVALID", "Sign invalid."),
    TYPE_MISSING(3_000_002, "there is no type in body.", "API type is missing."),
    TYPE_NOT_EXISTS(3_000_003, "type not exists", "API type status did not exist."),
    TYPE_SUNSET(
            3_000_004,
            "type has been sunset, please stop calling this type and change to use another one.",
            "API type status is wrong."
    ),
    TIMESTAMP_MISSING(3_000_010, "there is no timestamp in body.", "timestamp is missing."),
    TIMESTAMP_INVALID(
            3_000_011,
            "timestamp is invalid.",
            "timestamp is invalid, if timestamp>current_time+300s."
    ),
    TIMESTAMP_EXPIRED(3_000_012, "timestamp is expired.", "timestamp is expired."),
    DATA_TYPE_MISSING(3_000_013, "there is no data_type in body.", "data_type type is missing."),
    DATA_TYPE_INVALID(
            3_000_014,
            "data_type is invalid",
            "The data_type parameter value is invalid "
                    + "(other characters besides \"Json\" (case-insensitive) were passed)."
    ),
    /**
     * The CLIENT_ID_ and APP_KEY_ groups repeat the same descriptions under different codes, so
     * only the numeric code tells them apart, which is why lookup goes through fromCode.
     */
    CLIENT_ID_MISSING(3_000_019, "there is no client_id in body.", "app_key is missing."),
    CLIENT_ID_NOT_EXISTS(3_000_020, "client_id not exists.", "app_key did not exist."),
    CLIENT_ID_NO_PERMISSION(
            3_000_021,
            "client_id don't have this api permission.",
            "The app_key does not have permission to call the Type interface."
    ),
    CLIENT_ID_SUSPENDED(
            3_000_022,
            "client_id have been suspended, please contact temu product support team "
                    + "to recover your app status.",
            "The APP status is unavailable."
    ),
    APP_KEY_MISSING(3_000_025, "there is no app_key in body.", "app_key is missing."),
    APP_KEY_NOT_EXISTS(3_000_026, "app_key not exists.", "app_key did not exist."),
    APP_KEY_NO_PERMISSION(
            3_000_027,
            "app_key don't have this api permission.",
            "The app_key does not have permission to call the Type interface."
    ),
    APP_KEY_SUSPENDED(
            3_000_028,
            "app_key have been suspended, please contact temu product support team "
                    + "to recover your app status.",
            "The APP status is unavailable."
    ),
    ACCESS_TOKEN_MISSING(3_000_030, "there is no access_token in body.", "access_token is missing."),
    ACCESS_TOKEN_NOT_EXISTS(3_000_031, "access_token not exists.", "access_token did not exist."),
    ACCESS_TOKEN_NO_PERMISSION(
            3_000_032,
            "access_token don't have this api access, please ask for seller to authorize "
                    + "this api in seller center first，and share the new access_token with you.",
            "The access_token does not have permission to call the Type interface."
    ),
    ACCESS_TOKEN_APP_KEY_MISMATCH(
            3_000_033,
            "access_token and app_key are not mapping.",
            "The access_token does not match the app_key."
    ),
    ACCESS_TOKEN_EXPIRED(
            3_000_034,
            "access_token is expired or have been refreshed, "
                    + "please contact seller to share the new access_token with you.",
            "The access_token status is abnormal."
    ),
    API_VERSION_UPGRADED(
            3_000_037,
            "Based on the interface upgrade requirements, the current interface has "
                    + "been upgraded to higher version. Please migrate to the higher version API for calls.",
            "API type has been upgraded — migrate to the higher-version type."
    ),
    SIGN_MISSING(3_000_040, "there is no sign in body.", "sign is missing"),

    // 시스템 오류 (System error)
    SYSTEM_EXCEPTION(4_000_000, "SYSTEM_EXCEPTION", "SYSTEM_EXCEPTION"),
    RATE_LIMIT(
            4_000_004,
            "RATE_LIMIT_EXCEED_EXCEPTION",
            "The request exceeds the rate limit threshold."
    ),

    // 권한 오류 (Permission error)
    AUTHORIZE_NOT_ALLOW(
            5_000_000,
            "AUTHORIZE_NOT_ALLOW",
            "The merchant is not authorized / access token verification failed / interface authentication failed."
    ),
    ROUTER_NOT_ALLOW(
            5_000_001,
            "ROUTER_NOT_ALLOW",
            "The file upload route must include \"upload\"."
    ),
    NOT_SUPPORT_STAGING_ENV(
            5_000_002,
            "NOT_SUPPORT_STAGING_ENV",
            "The current request environment is not the formal environment. "
                    + "Please check the request header information."
    ),
    NOT_IN_IP_WHITE_LIST(
            5_000_003,
            "NOT_IN_IP_WHITE_LIST",
            "The requesting IP address is not on the whitelist."
    ),

    // 내부 인터페이스 오류 (Internal interface error)
    RPC_INTERFACE_NOT_FOUND(
            6_000_001,
            "RPC_INTERFACE_NOT_FOUND",
            "Internal api is missing."
    ),

    // 비즈니스 서비스 오류 (Business service error)
    BUSINESS_SERVICE_ERROR(
            7_000_000,
            "BUSINESS_SERVICE_ERROR",
            "BUSINESS_SERVICE_ERROR"
    );

    /**
     * Each of the 35 constants has a distinct value, so fromCode can match at most one constant.
     */
    private final int code;
    /**
     * Fallback text that formatMessage uses only when the gateway's own errorMsg is null or empty.
     */
    private final String errorMsg;
    /**
     * Fixed explanation that formatMessage always appends after the message; gateway text never
     * replaces it.
     */
    private final String description;

    TemuGatewayErrorCode(int code, String errorMsg, String description) {
        this.code = code;
        this.errorMsg = errorMsg;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Scans the constants in declaration order and returns the one whose code equals the argument;
     * because codes are unique, findFirst never has more than one candidate. An unknown code such
     * as 3_000_005 yields Optional.empty() rather than an exception, so callers must handle that
     * case.
     */
    public static Optional<TemuGatewayErrorCode> fromCode(int code) {
        return Arrays.stream(values())
                .filter((item) -> item.code == code)
                .findFirst();
    }

    /**
     * 게이트웨이 응답의 errorMsg가 없으면 기본 errorMsg를 사용하고, description을 덧붙인다.
     */
    public String formatMessage(String gatewayErrorMsg) {
        // Only a null or zero-length gateway message falls back to the default, so a
        // whitespace-only string such as " " is kept and printed as is.
        String msg = gatewayErrorMsg != null && !gatewayErrorMsg.isEmpty()
                ? gatewayErrorMsg
                : errorMsg;
        // The code is concatenated as a plain int, so the underscores vanish.
        // BAD_PARAMS.formatMessage(null) gives "[3000000] BAD_PARAMS. — BAD_PARAMS.", while
        // formatMessage("pageSize required") gives "[3000000] pageSize required — BAD_PARAMS.".
        return "[" + code + "] " + msg + " — " + description;
    }

    /**
     * 오류코드별 조치 안내 문구. 안내가 없으면 null.
     */
    public String resolveHint() {
        // Cases that share a hint fall through to a common return. Any constant not listed, such
        // as SUCCESS, TYPE_MISSING or the TIMESTAMP_ codes, reaches default and yields null, so
        // callers must check for null before showing a hint.
        switch (this) {
            case SIGN_INVALID:
            case SIGN_MISSING:
                return "app_secret 및 sign 생성 로직을 확인하세요.";
            case TYPE_NOT_EXISTS:
            case TYPE_SUNSET:
                return "API type 문자열이 Temu 문서와 일치하는지 확인하세요.";
            case API_VERSION_UPGRADED:
                // The v2 name in this example is the same type string that TemuFulfillmentService
                // sends for shipment confirmation.
                return "구버전 API입니다. 예: bg.logistics.shipment.confirm → bg.logistics.shipment.v2.confirm";
            case ACCESS_TOKEN_EXPIRED:
            case ACCESS_TOKEN_NOT_EXISTS:
            case AUTHORIZE_NOT_ALLOW:
                return "access_token이 만료되었거나 무효합니다. OAuth 재인증 또는 temu.mock-enabled=true 로 선개발하세요.";
            case ACCESS_TOKEN_APP_KEY_MISMATCH:
                return "access_token이 현재 app_key와 매칭되는지 확인하세요.";
            case ACCESS_TOKEN_NO_PERMISSION:
            case APP_KEY_NO_PERMISSION:
            case CLIENT_ID_NO_PERMISSION:
                return "Seller Center에서 해당 API 권한 승인 후 새 access_token을 사용하세요.";
            case SYSTEM_EXCEPTION:
                return "Gateway 시스템 오류입니다. sandbox token 만료/무효일 때 자주 발생합니다. mock 모드 또는 새 token 발급을 확인하세요.";
            case NOT_IN_IP_WHITE_LIST:
                return "Temu Partner Platform에 서버 IP를 화이트리스트 등록하세요.";
            case NOT_SUPPORT_STAGING_ENV:
                return "요청 환경(샌드박스/프로덕션)과 gateway URL을 확인하세요.";
            case RATE_LIMIT:
                return "요청 빈도를 줄이거나 잠시 후 재시도하세요. 상향이 필요하면 partner@temu.com 으로 문의하세요.";
            case BAD_PARAMS:
                return "요청 파라미터 형식과 필수값을 확인하세요.";
            case BUSINESS_SERVICE_ERROR:
                return "Temu 비즈니스 API 오류입니다. getGoodsList는 pageNo, pageSize, goodsSearchType이 필수입니다.";
            default:
                return null;
        }
    }
}
