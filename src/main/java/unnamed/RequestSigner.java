package unnamed;

import com.android.volley.AuthFailureError;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class signs a request
 */

public final class RequestSigner {

    /**
     * Creates an authorization signature that can be used for signing requests.
     * @param secure boolean
     * @param apiKey String
     * @param secretKey String
     * @param method String
     * @param url String
     * @param timeStamp String
     * @return String
     * @throws AuthFailureError
     */
    public static String buildAuthorization(boolean secure,
                                            String apiKey,
                                            String secretKey,
                                            String method,
                                            String url,
                                            String timeStamp)
            throws AuthFailureError {

        String authorization;

        if (secure) {
            // The signed text is the method, a slash and the URL, and the timestamp, one per line,
            // for example "GET\n/path\n123".
            String data = String.format("%s\n/%s\n%s", method, url, timeStamp);

            // The key bytes use the platform default charset.
            SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");

            Mac mac;
            try {
                mac = Mac.getInstance("HmacSHA1");
                mac.init(keySpec);
            } catch (NoSuchAlgorithmException e) {
                // Should never happen since HmacSHA1 exists
                throw new AuthFailureError("No such algorithm");
            } catch (InvalidKeyException e) {
                throw new AuthFailureError("Invalid key");
            }

            // The header is "DN apiKey:hexsignature" with secure signing, and just "DN apiKey"
            // without it.
            authorization = String.format("DN %s:%s",
                    apiKey, StringUtils.toHex(mac.doFinal(data.getBytes())));
        } else {
            authorization = String.format("DN %s", apiKey);
        }

        return authorization;
    }
}
