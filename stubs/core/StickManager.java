// Stand-in for the stick SDK (not served): one client, one advertiser, and AES-128 over hex text
// (counter mode, so any length keeps its length).
package core;

import com.lumic.StickClient.StickAdvertiser;
import com.lumic.StickClient.StickClient;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StickManager
{
    private static final StickManager instance = new StickManager();
    private final StickClient client = new StickClient();
    private final StickAdvertiser advertiser = new StickAdvertiser(client);

    public static StickManager getInstance()
    {
        return instance;
    }

    public StickClient getClient()
    {
        return client;
    }

    public StickAdvertiser getAdvertiser()
    {
        return advertiser;
    }

    /** Encrypts the hex-decoded bytes and answers hex. */
    public String encrypt(String hex, String key)
    {
        return crypt(Cipher.ENCRYPT_MODE, hex, key);
    }

    /** Answers the plaintext as hex, or "" when the text can't be decrypted. */
    public String decrypt(String hex, String key)
    {
        return crypt(Cipher.DECRYPT_MODE, hex, key);
    }

    private static String crypt(int mode, String hex, String key)
    {
        try
        {
            // The key's bytes, cut or zero-padded to AES-128's 16.
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"),
                    new IvParameterSpec(new byte[16]));
            return StickClient.bytesToHex(cipher.doFinal(StickClient.hexToBytes(hex)));
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
