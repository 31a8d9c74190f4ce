/*
 * Spring Data JPA repository giving standard CRUD and query methods for TemuUserToken entities
 * keyed by the composite TemuUserTokenId.
 */
package qualevex.mllink.repository.temu;

import qualevex.mllink.domain.composit_pk.TemuUserTokenId;
import qualevex.mllink.domain.temu.TemuUserToken;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TemuUserTokenRepository extends JpaRepository<TemuUserToken, TemuUserTokenId> {
}
