/*
 * Reads the store sequence number from the seq parameter of the current HTTP request. It falls
 * back to 1 outside a servlet request or when the parameter is blank, and rejects non-numeric or
 * below-1 values with TemuApiException.
 */
package qualevex.mllink.service.temu;

import javax.servlet.http.HttpServletRequest;

import qualevex.mllink.exception.TemuApiException;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class TemuStoreRequestResolver {

  public static final int DEFAULT_SEQ = 1;

  public int resolveSeq() {
    RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
    if (!(attributes instanceof ServletRequestAttributes)) {
      return DEFAULT_SEQ;
    }
    HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
    String rawSeq = request.getParameter("seq");
    if (rawSeq == null || rawSeq.trim().isEmpty()) {
      return DEFAULT_SEQ;
    }
    try {
      // Surrounding spaces are trimmed, so " 3 " gives 3, while "0" parses but fails validateSeq.
      return validateSeq(Integer.parseInt(rawSeq.trim()));
    } catch (NumberFormatException ex) {
      throw new TemuApiException("seq는 숫자여야 합니다. 현재: " + rawSeq);
    }
  }

  /**
   * A null seq maps to the default 1, so callers can pass an optional value straight through.
   */
  public int validateSeq(Integer seq) {
    int resolved = seq == null ? DEFAULT_SEQ : seq;
    if (resolved < 1) {
      throw new TemuApiException("seq는 1 이상이어야 합니다. 현재: " + resolved);
    }
    return resolved;
  }
}
