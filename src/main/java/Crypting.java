/*
 * Encrypts, or decrypts, a single password line, chosen by the command-line arguments. "crypt"
 * turns the plain file into a cipher file. "decrypt" writes the plain password to a temporary
 * file, while "decrypt analytics" writes it Base64-encoded into a master-keys YAML built by
 * createYaml. The key is derived again on every run from the same fixed inputs, so a later run can
 * decrypt what an earlier run encrypted.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class Crypting {
    private static final String FILE_PWDINCHIARO_TXT = "file/pwdinchiaro.txt";
    private static final String FILE_MASTER_KEYS_YAML = "file/master-keys.yaml";
    private static final String FILE_PWDCIFRATA_TXT = "file/pwdcifrata.txt";
    private static final String FILE_PASSWORD_TMP = "file/password-tmp";
    private static final String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";

    public static void main(String[] args) throws Exception {
        File masterKeysFile = new File(FILE_MASTER_KEYS_YAML);

        if (masterKeysFile.exists()) {
            // A yaml left by an earlier run holds the decoded password: remove it at once, so
            // only a decrypt analytics run leaves one, written fresh.
            masterKeysFile.delete();
        }

        //genero la chiave sempre uguale
        byte[] salt = new String("12345678").getBytes();
        // Changing the iteration count or the key length (in bits) derives a different key, so
        // cipher files written before the change would no longer decrypt with it.
        int iterationCount = 40000;
        int keyLength = 128;
        SecretKeySpec key = DataCrypting.createSecretKey(
                SECRET_KEY.toCharArray(),
                salt, iterationCount, keyLength);


        String originalPassword = "";
        String encryptedPassword = "";

        // With no command, as with an unknown one, nothing is done.
        if (args.length > 0 && args[0].equals("crypt")) {
            File fileInChiaro = new File(FILE_PWDINCHIARO_TXT);
            BufferedReader br = new BufferedReader(new FileReader(fileInChiaro));
            // Only the first line of the file is read; an empty file gives null here.
            originalPassword = br.readLine();
            encryptedPassword = DataCrypting.encrypt(originalPassword, key);
            BufferedWriter bw = new BufferedWriter(new FileWriter(FILE_PWDCIFRATA_TXT));
            bw.write(encryptedPassword);
            bw.close();
            br.close();
            // The plain file is removed only when the JVM exits normally; if encrypt throws first,
            // it is never scheduled for deletion.
            fileInChiaro.deleteOnExit();    //file non più esistente dopo l'esecuzione del comando
        } else if (args.length > 1 && args[1] != null && args[0].equals("decrypt") && args[1].equals("analytics")) {
            //file contenente la password cifrata
            BufferedReader readPwd = new BufferedReader(new FileReader(FILE_PWDCIFRATA_TXT));
            // This branch must stay ahead of the plain decrypt branch, whose test also matches
            // "decrypt analytics" and would otherwise catch it.
            String originalPasswordCifrata = readPwd.readLine();
            String decryptedPassword = DataCrypting.decrypt(originalPasswordCifrata, key);
            //codifica in base64
            String encodedBase64String = Base64.getEncoder().encodeToString(decryptedPassword.getBytes());
            //creazione e scrittura della yaml
            BufferedWriter keysBw = new BufferedWriter(new FileWriter(FILE_MASTER_KEYS_YAML));
            String yamlMap = createYaml(encodedBase64String);
            keysBw.write(yamlMap);
            keysBw.close();
            readPwd.close();
        } else if (args.length > 0 && args[0].equals("decrypt")) {
            //file contenente la password cifrata
            BufferedReader readPwd = new BufferedReader(new FileReader(FILE_PWDCIFRATA_TXT));
            String originalPasswordCifrata = readPwd.readLine();
            String decryptedPassword = DataCrypting.decrypt(originalPasswordCifrata, key);

            //scrittura della password decifrata nel file temporaneo
            BufferedWriter filePassword = new BufferedWriter(new FileWriter(FILE_PASSWORD_TMP));
            filePassword.write(decryptedPassword);
            filePassword.close();

            readPwd.close();
        }
    }

    private static String createYaml(String encodedString) {
        Map<String, Object> keysMap = new HashMap<>();
        keysMap.put("permanent", false);

        ArrayList<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> masterKey = new HashMap<>();
        // The tag is stored as part of a plain string, so the dump quotes the value; removing the
        // quotes afterwards leaves it readable as a binary tag.
        masterKey.put("privateKeyPassword", "!!binary " + encodedString);
        masterKey.put("keyStorePassword", "!!binary " + encodedString);

        list.add(masterKey);
        keysMap.put("masterKeys", list);

        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

        Yaml yaml = new Yaml(options);

        String yamlMap = yaml.dump(keysMap);

        // HashMap order decides which key heads the list entry; the text changes only when
        // privateKeyPassword comes first.
        yamlMap = yamlMap.replace("- privateKeyPassword", "  privateKeyPassword");
        // Every single quote is dropped, but Base64 output never contains one, so the password
        // values are unaffected.
        yamlMap = yamlMap.replace("'", "");
        return yamlMap;
    }
}
