/*
 * Composite key for a stored Temu token. Lombok generates equality over userId and seq, so a new
 * instance with the same two values finds the same row.
 */
package qualevex.mllink.domain.composit_pk;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Temu 토큰 복합키 — 사용자(userId)와 스토어 순번(seq).
 */
@Embeddable
@Getter
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class TemuUserTokenId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String userId;
    private Integer seq;
}
