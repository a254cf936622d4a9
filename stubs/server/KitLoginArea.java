// Stand-in server: the kit's other ways in. Visitor login, the kit's SMS-code login (with its client checksum),
// the picture captcha, the step-by-step registration and password reset (mobile_exists, validate_auth_code,
// fillout_attrs, password strength, registration with attributes, reset_password), and the account and device
// checks of the first-login and first-device flows. The visitor, a first-login account and the fill-out attributes
// come from kitlogin.json; captchas, validated phones and trusted devices live in memory.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class KitLoginArea implements StandInServer.Area {

    private static final String CAPTCHA_IMAGE = "/captcha/image/";

    /** Digits 0-9 as 3x5 pixel glyphs, rows top down, for the captcha picture. */
    private static final int[][] GLYPHS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private JSONObject seed;
    private final Map<String, String> captchas = new HashMap<>();
    private String latestCaptcha;
    private final Set<String> captchasShown = new HashSet<>();
    /** Phones whose registration or reset code was validated, waiting for the next step. */
    private final Set<String> registerValidated = new HashSet<>();
    private final Set<String> resetValidated = new HashSet<>();
    /** Login names whose first-login code was validated, waiting for the new password. */
    private final Set<String> firstLoginValidated = new HashSet<>();
    /** Devices each login name trusts, and the device waiting for its first-device code. */
    private final Map<String, Set<String>> trustedDevices = new HashMap<>();
    private final Map<String, String> pendingDevices = new HashMap<>();

    KitLoginArea(StandInServer server) {
        this.server = server;
    }

    @Override
    public void reset() throws IOException {
        seed = StandInServer.seed("kitlogin.json");
        JSONArray accounts = server.data().getJSONArray("accounts");
        accounts.add(seed.getJSONObject("visitor"));
        accounts.addAll(seed.getJSONArray("first_login_accounts"));
        captchas.clear();
        latestCaptcha = null;
        captchasShown.clear();
        registerValidated.clear();
        resetValidated.clear();
        firstLoginValidated.clear();
        trustedDevices.clear();
        pendingDevices.clear();
    }

    /** The code of the captcha made last, once its picture was fetched (a test reads it here, not off the picture). */
    public synchronized String latestCaptchaCode() {
        return captchasShown.contains(latestCaptcha) ? captchas.get(latestCaptcha) : null;
    }

    /** The devices a login name trusts. */
    public synchronized Set<String> trustedDevices(String loginName) {
        return trustedDevices.getOrDefault(loginName, new HashSet<>());
    }

    @Override
    public Object route(StandInServer.Request r) throws Exception {
        Map<String, String> p = r.params;
        if (r.is("GET", "/api/v1/visitors/get_one")) {
            if (p.get("client_id") == null || p.get("client_id").isEmpty()) {
                return new StandInServer.Failure(400, "A client id is needed");
            }
            JSONObject result = new JSONObject();
            result.put("json", server.tokenAnswer(server.account(seed.getJSONObject("visitor").getString("login_name"))));
            JSONObject answer = new JSONObject();
            answer.put("result", result);
            return answer;
        }
        if (r.is("GET", "/captcha/create")) {
            return newCaptcha();
        }
        if (r.method.equals("GET") && r.path.startsWith(CAPTCHA_IMAGE)) {
            String hash = r.path.substring(CAPTCHA_IMAGE.length()).replace(".png", "");
            String code = captchas.get(hash);
            captchasShown.add(hash);
            return code == null ? new StandInServer.Failure(404, "No such captcha") : new StandInServer.Raw(200, "image/png", picture(code));
        }
        if (r.is("GET", "/sms_sender/get_cellvoice1_login_code")) {
            Object refused = captchaRefused(p);
            if (refused != null) {
                return refused;
            }
            if (server.account(p.get("cellvoice1")) == null) {
                return new StandInServer.Failure(400, "The phone number is not registered");
            }
            server.sendCode(p.get("cellvoice1"));
            JSONObject answer = new JSONObject();
            answer.put("message", "The verification code has been sent");
            return answer;
        }
        if (r.is("POST", "/sms_sender/login_use_sms")) {
            return loginWithSms(r);
        }
        if (r.is("POST", "/api/v1/registers/send_auth_code") || r.is("POST", "/api/v1/forget_password/send_auth_code")) {
            // The wizard sends the picture captcha with the phone; the plain send goes on to the server's own route.
            return p.containsKey("captcha_hash") ? captchaRefused(p) : null;
        }
        if (r.is("POST", "/api/v1/registers/mobile_exists")) {
            JSONObject answer = new JSONObject();
            answer.put("exists", server.account(p.get("mobile")) != null || emailTaken(p.get("mobile")));
            return answer;
        }
        if (r.is("POST", "/api/v1/registers/validate_auth_code")) {
            return validate(p.get("mobile"), p.get("auth_code"), registerValidated);
        }
        if (r.is("POST", "/api/v1/forget_password/validate_auth_code")) {
            return validate(p.get("mobile"), p.get("auth_code"), resetValidated);
        }
        if (r.is("GET", "/api/v1/registers/fillout_attrs")) {
            JSONObject answer = new JSONObject();
            answer.put("columns", seed.getJSONArray("fillout_attrs"));
            return answer;
        }
        if (r.is("POST", "/api/v1/password/strength")) {
            return strong(p.get("password")) ? server.ok("The password is strong enough")
                    : new StandInServer.Failure(400, "The password is too weak: use 6 to 18 letters and digits");
        }
        if (r.is("POST", "/api/v1/registers") && !p.containsKey("auth_code")) {
            return register(p);
        }
        if (r.is("PUT", "/api/v1/forget_password/reset_password")) {
            return resetPassword(p);
        }
        return accountChecks(r, p);
    }

    private Object accountChecks(StandInServer.Request r, Map<String, String> p) {
        if (!r.method.equals("POST")) {
            return null;
        }
        JSONObject account = server.account(p.get("login_name"));
        switch (r.path) {
            case "/mxmdm/Device/deviceRegist/verify": {
                JSONObject user = server.account(p.get("user_name") != null ? p.get("user_name") : p.get("phone"));
                if (user == null) {
                    return new StandInServer.Failure(400, "No such account");
                }
                JSONObject answer = server.ok("Checked");
                answer.put("registered", trustedDevices(user.getString("login_name")).contains(p.get("uuid")));
                return answer;
            }
            case "/api/v1/users/check/current_account": {
                if (account == null) {
                    return new StandInServer.Failure(400, "The account does not exist");
                }
                JSONObject answer = server.ok("The account can log in");
                answer.put("first_login", account.getBooleanValue("first_login"));
                answer.put("has_phone", account.getString("phone") != null && !account.getString("phone").isEmpty());
                return answer;
            }
            case "/api/v1/users/check/device": {
                if (account == null) {
                    return new StandInServer.Failure(400, "The account does not exist");
                }
                Set<String> devices = trustedDevices(account.getString("login_name"));
                JSONObject answer = server.ok("Checked");
                answer.put("trusted", devices.contains(p.get("device_uuid")));
                answer.put("first_device", devices.isEmpty());
                return answer;
            }
            case "/api/v1/auth_code/send/first_login":
                if (account == null || !p.get("phone").equals(account.getString("phone"))) {
                    return new StandInServer.Failure(400, "The phone number is not the account's");
                }
                return server.sendCode(p.get("phone"));
            case "/api/v1/auth_code/validate/first_login":
                if (account == null || !server.codeMatches(p.get("phone"), p.get("auth_code"))) {
                    return new StandInServer.Failure(400, "The verification code is wrong");
                }
                firstLoginValidated.add(account.getString("login_name"));
                return server.ok("Verified");
            case "/api/v1/auth_code/send/first_device":
                if (account == null) {
                    return new StandInServer.Failure(400, "The account does not exist");
                }
                pendingDevices.put(account.getString("login_name"), p.get("device_uuid"));
                return server.sendCode(account.getString("phone"));
            case "/api/v1/auth_code/validate/first_device": {
                String device = account == null ? null : pendingDevices.get(account.getString("login_name"));
                if (device == null || !server.codeMatches(account.getString("phone"), p.get("auth_code"))) {
                    return new StandInServer.Failure(400, "The verification code is wrong");
                }
                trustedDevices.computeIfAbsent(account.getString("login_name"), k -> new HashSet<>())
                        .add(pendingDevices.remove(account.getString("login_name")));
                return server.ok("The device is trusted");
            }
            case "/api/v1/auth_code/login/validate":
            case "/api/v1/auth_code/login/forget_password/validate":
                return server.codeMatches(p.get("phone"), p.get("auth_code")) ? server.ok("Verified")
                        : new StandInServer.Failure(400, "The verification code is wrong");
            case "/api/v1/first_login/password/reset": {
                String password = StandInServer.decrypt(p.get("nonce"), p.get("password"));
                if (account == null || !firstLoginValidated.remove(account.getString("login_name"))) {
                    return new StandInServer.Failure(400, "The first login is not verified");
                }
                if (password == null) {
                    return new StandInServer.Failure(400, "The password can't be read");
                }
                account.put("password", password);
                account.put("first_login", false);
                return server.ok("Password set");
            }
            case "/api/v1/password/validation": {
                JSONObject answer = server.ok("Checked");
                answer.put("validated", strong(StandInServer.decrypt(p.get("nonce"), p.get("password"))));
                return answer;
            }
            case "/api/v1/users/check/login_name": {
                JSONObject answer = server.ok("Checked");
                answer.put("checked", account != null && account.getString("name").equals(p.get("name"))
                        && account.getString("phone").equals(p.get("phone")));
                return answer;
            }
            case "/api/v1/users/check/account_accessible": {
                String password = StandInServer.decrypt(p.get("nonce"), p.get("password"));
                JSONObject answer = server.ok("Checked");
                answer.put("accessible", account != null && password != null && password.equals(account.getString("password")));
                return answer;
            }
            default:
                return null;
        }
    }

    private JSONObject newCaptcha() {
        String hash = UUID.randomUUID().toString().replace("-", "");
        captchas.put(hash, String.format("%04d", random.nextInt(10000)));
        latestCaptcha = hash;
        JSONObject answer = new JSONObject();
        answer.put("hash", hash);
        answer.put("image_url", CAPTCHA_IMAGE + hash + ".png");
        return answer;
    }

    /** Null when the captcha of the request is right (it is used up), else the refusal. */
    private Object captchaRefused(Map<String, String> p) {
        if (!p.containsKey("captcha_hash")) {
            return null;
        }
        String code = captchas.remove(p.get("captcha_hash"));
        return code != null && code.equalsIgnoreCase(p.get("captcha_code")) ? null
                : new StandInServer.Failure(400, "The picture code is wrong");
    }

    /** The captcha's digits drawn in dark blocks on a light ground. */
    private static byte[] picture(String code) throws IOException {
        int scale = 6;
        BufferedImage image = new BufferedImage((code.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, 0xEEF2F7);
            }
        }
        for (int i = 0; i < code.length(); i++) {
            int[] glyph = GLYPHS[code.charAt(i) - '0'];
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((glyph[row] >> (2 - col) & 1) == 1) {
                        for (int dx = 0; dx < scale; dx++) {
                            for (int dy = 0; dy < scale; dy++) {
                                image.setRGB((1 + i * 4 + col) * scale + dx, (1 + row) * scale + dy, 0x1F3A5F);
                            }
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Object loginWithSms(StandInServer.Request r) throws Exception {
        String phone = r.params.get("cellvoice1");
        String host = r.headers.getFirst("Host");
        String expected = sha1((host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host) + ":" + phone);
        if (!expected.equals(r.headers.getFirst("X-CLIENT-CHECKSUM"))) {
            return new StandInServer.Failure(400, "The client checksum is wrong");
        }
        JSONObject user = server.account(phone);
        String code = StandInServer.decrypt(r.params.get("nonce"), r.params.get("valid_code"));
        if (user == null || !server.codeMatches(phone, code)) {
            return new StandInServer.Failure(400, "The verification code is wrong");
        }
        return server.tokenAnswer(user);
    }

    private Object validate(String phone, String code, Set<String> validated) {
        if (!server.codeMatches(phone, code)) {
            return new StandInServer.Failure(400, "The verification code is wrong");
        }
        validated.add(phone);
        return server.ok("Verified");
    }

    private Object register(Map<String, String> p) {
        String phone = p.get("mobile");
        if (!registerValidated.contains(phone)) {
            return new StandInServer.Failure(400, "The phone number is not verified");
        }
        if (p.get("password") == null || !p.get("password").equals(p.get("confirm_password"))) {
            return new StandInServer.Failure(400, "The two passwords differ");
        }
        if (server.account(phone) != null) {
            return new StandInServer.Failure(400, "The phone number is already registered");
        }
        registerValidated.remove(phone);
        JSONObject account = server.newAccount(phone, p.get("password"));
        for (Object o : seed.getJSONArray("fillout_attrs")) {
            String column = ((JSONObject) o).getString("column");
            if (p.containsKey(column)) {
                account.put(column, p.get(column));
            }
        }
        // The step-by-step registration takes the server's fill-out attributes instead of a real-name step.
        account.put("bind_id_number", true);
        return server.ok("Registered");
    }

    private Object resetPassword(Map<String, String> p) {
        JSONObject account = server.account(p.get("mobile"));
        if (account == null || !resetValidated.contains(p.get("mobile"))) {
            return new StandInServer.Failure(400, "The phone number is not verified");
        }
        if (p.get("password") == null || !p.get("password").equals(p.get("confirm_password"))) {
            return new StandInServer.Failure(400, "The two passwords differ");
        }
        resetValidated.remove(p.get("mobile"));
        account.put("password", p.get("password"));
        return server.ok("Password reset");
    }

    private boolean emailTaken(String email) {
        for (Object o : server.data().getJSONArray("accounts")) {
            if (email != null && email.equalsIgnoreCase(((JSONObject) o).getString("email"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean strong(String password) {
        return password != null && password.length() >= 6 && password.length() <= 18
                && password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*");
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
