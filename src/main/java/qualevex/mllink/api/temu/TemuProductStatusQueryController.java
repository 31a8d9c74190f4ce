/*
 * Exposes three POST lookups that list goods in particular states: inactive, incomplete and draft.
 * The base path is the same as TemuProductController, but this class sends requests to
 * TemuProductStatusQueryService instead. Each handler parses the optional body with
 * TemuApiService.parseParams, logs the userId, and returns the service's JsonNode.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import qualevex.mllink.service.temu.TemuApiService;
import qualevex.mllink.service.temu.TemuProductStatusQueryService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Shares /temu/api/v1/product with TemuProductController, so its three paths must stay distinct
 * from the mappings there.
 */
@Slf4j
@RestController
@RequestMapping("/temu/api/v1/product")
@RequiredArgsConstructor
@Validated
public class TemuProductStatusQueryController {

    /**
     * Receives every parsed map together with userId.
     */
    private final TemuProductStatusQueryService temuProductStatusQueryService;
    /**
     * Used here only to turn the body string into the parameter map.
     */
    private final TemuApiService temuApiService;

    /**
     * The body is optional, so a missing body passes json as null to parseParams. A missing userId
     * is rejected by Spring with a 400 first. The next two handlers repeat this flow exactly.
     */
    @PostMapping("getInactiveGoodsList")
    public JsonNode getInactiveGoodsList(@RequestParam("userId") String userId,
                                         @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getInactiveGoodsList userId={}", userId);
        return temuProductStatusQueryService.getInactiveGoodsList(userId, params);
    }

    @PostMapping("getIncompleteGoodsList")
    public JsonNode getIncompleteGoodsList(@RequestParam("userId") String userId,
                                           @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getIncompleteGoodsList userId={}", userId);
        return temuProductStatusQueryService.getIncompleteGoodsList(userId, params);
    }

    @PostMapping("getDraftGoodsList")
    public JsonNode getDraftGoodsList(@RequestParam("userId") String userId,
                                      @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getDraftGoodsList userId={}", userId);
        return temuProductStatusQueryService.getDraftGoodsList(userId, params);
    }
}
