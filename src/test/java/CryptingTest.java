/*
 * Runs the Crypting command-line entry point end to end through files in the relative "file"
 * directory. Each test writes a fresh two-line plain file, runs "crypt", then one or more
 * "decrypt" runs, and checks the files each run leaves behind.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class CryptingTest {
    private static final Path DIR = Path.of("file");
    private static final String PASSWORD = "S3cret-pw";

    @BeforeEach
    void writePlainFile() throws Exception {
        Files.createDirectories(DIR);
        // Only the first line is expected back, so the second line shows that text after the first
        // newline is dropped.
        Files.writeString(DIR.resolve("pwdinchiaro.txt"), PASSWORD + "\nsecond line\n");
    }

    @Test
    void cryptThenDecryptGivesBackTheFirstLine() throws Exception {
        Crypting.main(new String[] {"crypt"});
        assertFalse(Files.readString(DIR.resolve("pwdcifrata.txt")).contains(PASSWORD));

        Crypting.main(new String[] {"decrypt"});
        // An exact match, so password-tmp must hold no trailing newline.
        assertEquals(PASSWORD, Files.readString(DIR.resolve("password-tmp")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void decryptAnalyticsWritesTheYamlAndOtherRunsRemoveIt() throws Exception {
        Crypting.main(new String[] {"crypt"});
        Crypting.main(new String[] {"decrypt", "analytics"});

        Map<String, Object> yaml = new Yaml().load(Files.readString(DIR.resolve("master-keys.yaml")));
        assertEquals(false, yaml.get("permanent"));
        Map<String, Object> masterKeys = (Map<String, Object>) yaml.get("masterKeys");
        // SnakeYAML loads binary values as byte[], hence the array comparison against the password
        // bytes.
        assertArrayEquals(PASSWORD.getBytes(), (byte[]) masterKeys.get("keyStorePassword"));
        assertArrayEquals(PASSWORD.getBytes(), (byte[]) masterKeys.get("privateKeyPassword"));

        // A decrypt without "analytics" must delete the YAML left by the previous run.
        Crypting.main(new String[] {"decrypt"});
        assertFalse(Files.exists(DIR.resolve("master-keys.yaml")));
    }
}
