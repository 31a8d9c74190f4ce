/*
 * Caps how many goods-add calls run at once for one store, identified by userId and seq. acquire
 * waits on a fair per-store Semaphore up to the configured time and throws TemuApiException on
 * timeout or interrupt. Otherwise it returns a Permit whose close releases the slot; other types,
 * or a limit of zero or below, get a permit that does nothing. Holding the permit in
 * try-with-resources returns the slot even when the call fails.
 */
package qualevex.mllink.service.temu;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.exception.TemuApiException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TemuStoreConcurrencyLimiter {

  /** 스토어별 동시 실행을 제한하는 상품 등록 API 타입. */
  static final Set<String> LIMITED_TYPES = Collections.unmodifiableSet(
      new HashSet<>(Arrays.asList(
          "temu.local.goods.v3.add",
          "bg.local.goods.add")));

  private static final Permit NOOP = () -> {};

  private final TemuProperties temuProperties;
  /**
   * Each userId#seq entry is created on first use with the limit read at that moment, so later
   * changes to the configured limit do not resize existing semaphores.
   */
  private final ConcurrentHashMap<String, Semaphore> permits = new ConcurrentHashMap<>();

  public Permit acquire(String userId, int seq, String type) {
    int limit = temuProperties.getStoreAddConcurrency();
    if (limit <= 0 || !LIMITED_TYPES.contains(type)) {
      return NOOP;
    }
    // The separator keeps user "a" with store 12 apart from user "a1" with store 2.
    String key = userId + "#" + seq;
    Semaphore semaphore = permits.computeIfAbsent(key, k -> new Semaphore(limit, true));
    long waitSeconds = temuProperties.getStoreAddWaitSeconds();
    long started = System.currentTimeMillis();
    boolean acquired;
    try {
      acquired = semaphore.tryAcquire(waitSeconds, TimeUnit.SECONDS);
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before converting to the unchecked exception.
      Thread.currentThread().interrupt();
      throw new TemuApiException("Temu 상품등록 대기 중 중단되었습니다. userId=" + userId + " seq=" + seq, ex);
    }
    long waited = System.currentTimeMillis() - started;
    if (!acquired) {
      log.warn("Temu 상품등록 동시 제한 대기 초과 userId={} seq={} type={} limit={} waitedMs={}",
          userId, seq, type, limit, waited);
      throw new TemuApiException(String.format(
          "같은 테무 스토어(seq=%d)에 상품등록이 몰려 %d초 동안 기다렸지만 처리하지 못했습니다. "
              + "잠시 후 다시 시도해 주세요. (스토어당 동시 등록 %d건 제한)", seq, waitSeconds, limit));
    }
    if (waited >= 1000L) {
      log.info("Temu 상품등록 동시 제한 대기 userId={} seq={} type={} limit={} waitedMs={}",
          userId, seq, type, limit, waited);
    }
    return semaphore::release;
  }

  public interface Permit extends AutoCloseable {
    @Override
    void close();
  }
}
