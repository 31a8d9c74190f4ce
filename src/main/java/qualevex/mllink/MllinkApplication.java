/*
 * Boots the Spring application and registers TemuProperties as bound configuration, so components
 * such as the Temu API client can inject gateway, mock and rate-limit settings.
 */
package qualevex.mllink;

import qualevex.mllink.config.temu.TemuProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication
@EnableConfigurationProperties(TemuProperties.class)
public class MllinkApplication {

    public static void main(String[] args) {
        SpringApplication.run(MllinkApplication.class, args);
    }
}
