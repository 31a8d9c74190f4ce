package qualevex.mllink.client.temu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qualevex.mllink.exception.TemuApiException;

/**
 * goodsDesc 내 {@code http://} 상세 이미지를 업로드한 뒤 반환된 URL 로 치환한다.
 *
 * <p>https/relative src 는 변경하지 않는다. 한 장에서 Temu URL 이 여럿이면
 * img 를 여러 개로 확장하고 style="display:block;margin:0;padding:0" 을 부여한다.
 */
public final class TemuGoodsDescHttpImageRewriter {

    /**
     * Limits the rewritten text, not the input, and is checked once after every tag has been
     * processed.
     */
    public static final int MAX_GOODS_DESC_LENGTH = 2000;
    public static final int USAGE_DETAIL_IMAGE = 1;

    /**
     * Group 1 captures the opening quote and the backreference \1 requires the same closing quote,
     * so in src='a"b' the inner double quote stays part of the value. Group 2 is lazy and stops at
     * the first matching quote, and the required whitespace before src keeps data-src from
     * matching. DOTALL lets a tag span several lines.
     */
    private static final Pattern IMG_TAG_PATTERN = Pattern.compile(
            "<img\\b[^>]*\\ssrc\\s*=\\s*(['\"])(.*?)\\1[^>]*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /** src 속성 자체 (data-src 같은 다른 *src 속성이 아님). */
    private static final Pattern SRC_ATTR_PATTERN = Pattern.compile("\\ssrc\\s*=", Pattern.CASE_INSENSITIVE);

    private TemuGoodsDescHttpImageRewriter() {
    }

    /**
     * rewrite calls this once per http img tag, in document order. If it returns null, an empty
     * list or only blank entries, rewrite throws, and an IOException propagates out of rewrite
     * with the partial output discarded.
     */
    @FunctionalInterface
    public interface DetailImageUploader {
        /**
         * @param httpImageUrl 업로드할 원본 http 이미지 URL
         * @param catId        상세 설명 이미지 업로드용 catId
         * @return 업로드된 이미지 URL 목록
         */
        List<String> upload(String httpImageUrl, int catId) throws IOException;
    }

    /**
     * replacements is wrapped in an unmodifiable view, and a null list becomes an empty list.
     */
    public static final class RewriteResult {

        private final String goodsDesc;
        private final int rewrittenCount;
        private final int expandedImageCount;
        private final int originalLength;
        private final List<Map<String, Object>> replacements;

        public RewriteResult(String goodsDesc, int rewrittenCount, int expandedImageCount,
                int originalLength, List<Map<String, Object>> replacements) {
            this.goodsDesc = goodsDesc;
            this.rewrittenCount = rewrittenCount;
            this.expandedImageCount = expandedImageCount;
            this.originalLength = originalLength;
            this.replacements = replacements == null ? Collections.<Map<String, Object>>emptyList()
                    : Collections.unmodifiableList(replacements);
        }

        public String getGoodsDesc() {
            return goodsDesc;
        }

        public int getRewrittenCount() {
            return rewrittenCount;
        }

        public int getExpandedImageCount() {
            return expandedImageCount;
        }

        public int getOriginalLength() {
            return originalLength;
        }

        /**
         * Computed from goodsDesc rather than stored, and 0 when goodsDesc is null.
         */
        public int getRewrittenLength() {
            return goodsDesc == null ? 0 : goodsDesc.length();
        }

        public List<Map<String, Object>> getReplacements() {
            return replacements;
        }

        /**
         * success is always true because rewrite reports failures by throwing and never builds a
         * failed result.
         */
        public Map<String, Object> toMap() {
            LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("success", true);
            map.put("goodsDesc", goodsDesc);
            map.put("rewrittenCount", rewrittenCount);
            map.put("expandedImageCount", expandedImageCount);
            map.put("originalLength", originalLength);
            map.put("rewrittenLength", getRewrittenLength());
            map.put("replacements", replacements);
            return map;
        }
    }

    public static RewriteResult rewrite(String goodsDesc, int catId, DetailImageUploader uploader)
            throws IOException {
        // Both checks run before the empty-input shortcut, so even an empty description needs an
        // uploader and a positive catId.
        if (uploader == null) {
            throw new TemuApiException("detail image uploader is required.");
        }
        if (catId <= 0) {
            throw new TemuApiException("catId is required for goodsDesc http image rewrite.");
        }

        // A null description is treated as empty, and the early return performs no upload.
        String original = goodsDesc == null ? "" : goodsDesc;
        if (original.isEmpty() || !containsHttpImg(original)) {
            return new RewriteResult(original, 0, 0, original.length(),
                    Collections.<Map<String, Object>>emptyList());
        }

        Matcher matcher = IMG_TAG_PATTERN.matcher(original);
        // appendReplacement copies the text between matches into sb, and appendTail adds whatever
        // follows the last tag.
        StringBuffer sb = new StringBuffer();
        int rewrittenCount = 0;
        int expandedImageCount = 0;
        List<Map<String, Object>> replacements = new ArrayList<Map<String, Object>>();
        // imgIndex counts every matched img tag starting at 1, including non-http ones, so it
        // records the position among all tags: if the third tag is the first http one, its entry
        // has imgIndex 3.
        int imgIndex = 0;

        while (matcher.find()) {
            imgIndex++;
            String quote = matcher.group(1);
            String src = matcher.group(2) == null ? "" : matcher.group(2).trim();
            String fullTag = matcher.group(0);

            if (!isHttpProtocol(src)) {
                // quoteReplacement is needed because a tag containing $ or \ would otherwise be
                // read as a group reference by appendReplacement.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(fullTag));
                continue;
            }

            List<String> urls = uploader.upload(src, catId);
            if (urls == null || urls.isEmpty()) {
                throw new TemuApiException("상세 http 이미지 업로드 결과에 URL이 없습니다. src=" + src);
            }

            // Entries are trimmed and blank ones are dropped, so a result of [" ", "u"] becomes
            // ["u"] and goes through the single-URL path.
            List<String> cleaned = new ArrayList<String>();
            for (String url : urls) {
                if (url != null && !url.trim().isEmpty()) {
                    cleaned.add(url.trim());
                }
            }
            if (cleaned.isEmpty()) {
                throw new TemuApiException("상세 http 이미지 업로드 결과에 URL이 없습니다. src=" + src);
            }

            String replacement;
            // With a single URL the tag keeps its other attributes, because only the value of src
            // is replaced.
            if (cleaned.size() == 1) {
                replacement = replaceSrc(fullTag, src, cleaned.get(0));
            } else {
                // With several URLs the original tag's other attributes are dropped, and each new
                // tag reuses the original quote character.
                StringBuilder expanded = new StringBuilder();
                for (int i = 0; i < cleaned.size(); i++) {
                    expanded.append("<img src=")
                            .append(quote)
                            .append(cleaned.get(i))
                            .append(quote)
                            .append(" style=\"display:block;margin:0;padding:0\">");
                }
                replacement = expanded.toString();
                // Counts only images produced by multi-URL expansion: three URLs add 3, while a
                // single-URL swap adds 0.
                expandedImageCount += cleaned.size();
            }

            LinkedHashMap<String, Object> detail = new LinkedHashMap<String, Object>();
            detail.put("imgIndex", imgIndex);
            detail.put("sourceSrc", src);
            detail.put("temuUrls", cleaned);
            replacements.add(detail);
            rewrittenCount++;

            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);

        String rewritten = sb.toString();
        // For example, a 1,900-character input whose one http tag expands into three tags of about
        // 80 characters each ends up over 2000 and throws.
        if (rewritten.length() > MAX_GOODS_DESC_LENGTH) {
            throw new TemuApiException("goodsDesc가 2000자를 초과합니다. length=" + rewritten.length()
                    + " (http 이미지 Temu 변환 후). 상세 이미지 수를 줄이거나 HTML을 짧게 하세요.");
        }

        return new RewriteResult(rewritten, rewrittenCount, expandedImageCount, original.length(),
                replacements);
    }

    public static boolean isHttpProtocol(String src) {
        return src != null && src.regionMatches(true, 0, "http://", 0, 7);
    }

    /**
     * Uses the same pattern and trimming as the loop in rewrite, so the shortcut and the rewrite
     * loop classify tags identically.
     */
    private static boolean containsHttpImg(String goodsDesc) {
        Matcher matcher = IMG_TAG_PATTERN.matcher(goodsDesc);
        while (matcher.find()) {
            String src = matcher.group(2) == null ? "" : matcher.group(2).trim();
            if (isHttpProtocol(src)) {
                return true;
            }
        }
        return false;
    }

    static String replaceSrc(String imgTag, String oldSrc, String newSrc) {
        Matcher srcAttr = SRC_ATTR_PATTERN.matcher(imgTag);
        int srcIdx = srcAttr.find() ? srcAttr.start() : -1;
        if (srcIdx < 0) {
            return imgTag;
        }
        int eq = imgTag.indexOf('=', srcIdx);
        if (eq < 0) {
            return imgTag;
        }
        int i = eq + 1;
        while (i < imgTag.length() && Character.isWhitespace(imgTag.charAt(i))) {
            i++;
        }
        if (i >= imgTag.length()) {
            return imgTag;
        }
        char q = imgTag.charAt(i);
        if (q != '"' && q != '\'') {
            return imgTag;
        }
        // end is the next occurrence of the same quote character, so the substring from end keeps
        // the closing quote and the rest of the tag.
        int end = imgTag.indexOf(q, i + 1);
        if (end < 0) {
            return imgTag;
        }
        // 현재 src 가 oldSrc 와 달라도 치환한다 (oldSrc 는 정규화된 값)
        return imgTag.substring(0, i + 1) + newSrc + imgTag.substring(end);
    }
}
