/*
 * Recovers passwords in two ways. decryptDSPass RSA-decrypts Base64 text with a PKCS#8 private key
 * read from the classpath. encrypt and decrypt form a reversible pair that XORs each character
 * with KEY and writes it as three base-36 digits. Only the RSA path uses the shared Cipher, and
 * failures are audit-logged instead of thrown.
 */
package com.melterex.data.services;

import com.aivhub.logs.AuditLoggerUtil;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component("EncryptionPass1")
public class EncryptionPass {


    /**
     * Created once and re-initialised with the private key on every decryptDSPass call.
     */
    private Cipher cipher;

    private static final int KEY = 1922;

    public EncryptionPass() throws NoSuchAlgorithmException,  NoSuchPaddingException {
        cipher = Cipher.getInstance("RSA");

    }



    public PrivateKey getPrivate(String filename) throws Exception {



        // The leading slash resolves the name from the classpath root, and the resource must hold
        // DER-encoded PKCS#8 bytes.
        byte[] keyBytes = IOUtils.toByteArray(EncryptionPass.class.getResourceAsStream(filename));

        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePrivate(spec);
    }


    // Decrypts a Base64 RSA ciphertext with the bundled private key; returns the input unchanged on failure.
    // Synchronized, as the one Cipher of this shared component must not be used by two calls at once.
    public synchronized String decryptDSPass(String pass, String deptCode, String traceid) {


        try {
        PrivateKey privateKey = getPrivate("/pvk");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The decrypted bytes become a String in the platform default charset.
        return new String(cipher.doFinal(Base64.decodeBase64(pass.getBytes())));

    } catch (Exception e) {
        AuditLoggerUtil.log(6, 2, EncryptionPass.class, e.getMessage(), traceid, deptCode, e);
        // Callers cannot tell a failed decryption from input that was passed through unchanged.
        return pass;
    }
    }


    public String decrypt(String encryptedText, String deptCode, String traceid) {
    	try {
			String decoded = decodeFromCustomFormat(encryptedText);
			return xorOperation(decoded);
		}catch(Exception e) {
	        AuditLoggerUtil.log(6, 2, EncryptionPass.class, e.getMessage(), traceid, deptCode, e);
			// Unlike decryptDSPass, this returns null on failure, for example when a group is not
			// valid base 36.
			return null;
		}
    }
    
    private String xorOperation(String input) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            // XOR is its own inverse, so this one method serves both encrypt and decrypt.
            result.append((char) (input.charAt(i) ^ KEY));
        }
        return result.toString();
    }
    
    
    
    // Each character is stored as a group of three base-36 digits.
    private static String decodeFromCustomFormat(String input) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i += 3) {
            String code = input.substring(i, Math.min(i + 3, input.length()));
            int charCode = Integer.parseInt(code, 36);
            result.append((char) charCode);
        }
        return result.toString();
    }
    public String encrypt(String plainText) {
        String xorResult = xorOperation(plainText);
        return encodeToCustomFormat(xorResult);
    }
    private String encodeToCustomFormat(String input) {
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            // Example: 'A' (65) XOR 1922 gives 1987, written as "1j7" (1×1296 + 19×36 + 7).
            String base36 = Integer.toString(input.charAt(i), 36);
            // Zero-padding keeps every group three digits wide, so decodeFromCustomFormat can
            // split the text by position.
            while (base36.length() < 3) {
                base36 = "0" + base36;
            }
            encoded.append(base36);
        }
        return encoded.toString();
    }


}
