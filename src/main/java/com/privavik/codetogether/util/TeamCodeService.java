/*
 * Builds and parses team codes laid out as id, secret, a two-character signature, a colon and the
 * name, and derives a password from them. generate assembles random parts and returns the result
 * of decode, so both share one layout and one signature check.
 */
package com.privavik.codetogether.util;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TeamCodeService {

    public static class TeamCode {
        public String code;
        public String name;
        public String id;
        public String password;
    }

    public static TeamCode generate(String name) {
        try {
            // Spaces become '+' before signing; decode checks the '+' form and restores spaces
            // only at the end.
            name = name.replace(' ', '+');
            String teamID = new RandomString(7).nextString();
            String secret = new RandomString(3).nextString();
            String sig = calculateSignature(name, teamID, secret);
            String code = teamID + secret + sig + ":" + name;
            return decode(code);
        } catch (Exception e) {
            Exceptions.sneakyThrow(e);
            return null;
        }
    }

    public static TeamCode decode(String code) {
        try {
            // Fixed offsets: id 0-6, secret 7-9, signature 10-11, an unchecked separator at 12,
            // name from 13. A shorter code, a signature mismatch or any exception gives null.
            if (code.length() < 14)
                return null;
            TeamCode team = new TeamCode();
            team.code = code;
            team.id = code.substring(0, 7);
            team.name = code.substring(13);

            String secret = code.substring(7, 10);
            String sig = code.substring(10, 12);
            if (!sig.equals(calculateSignature(team.name, team.id, secret)))
                return null;

            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update((team.id + team.name + sig + secret + "randomOtherSalt").getBytes());
            byte[] digest = md.digest();
            // Upper-case hex of the 16-byte digest, so the password is always 32 characters.
            team.password = BaseEncoding.base16().upperCase().encode(digest);

            team.name = team.name.replace('+', ' ');

            return team;
        } catch (Exception e) {
            return null;
        }
    }

    protected static String calculateSignature(String name, String teamID,
                                               String secret) throws NoSuchAlgorithmException {

        String toMD5 = teamID + name + secret;
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(toMD5.getBytes());
        byte[] digest = md.digest();

        char[] alphanum = RandomString.alphanum.toCharArray();
        // Each of the first two digest bytes, read unsigned as 0-255, is scaled to an alphanum
        // index; 128 maps to half its length, and 255 stays below it.
        char sig1 = alphanum[(int) ((digest[0] & 0xFF) * alphanum.length / 256.0)];
        char sig2 = alphanum[(int) ((digest[1] & 0xFF) * alphanum.length / 256.0)];
        return new String(new char[]{sig1, sig2});
    }
}
