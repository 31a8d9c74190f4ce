/*
 * Carries a login failure's numeric result code and text through Lombok-generated accessors.
 */
package qualevex.mllink.exception;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LoginFailResponse {
    private Integer resultCode;
    private String resultText;



}
