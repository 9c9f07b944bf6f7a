package com.quanetix.client.kmip;

import com.quanetix.common.Base64;
import com.quanetix.common.JSON;
import com.quanetix.common.Log;
import com.quanetix.common.STR;
import com.quanetix.kmip.KMIP;
import com.quanetix.kmip.attribute.Authentication;
import com.quanetix.kmip.request.RequestMessage;
import com.quanetix.kmip.request.dy.DyLoginRequest;
import com.quanetix.kmip.response.ResponseMessage;
import com.quanetix.kmip.response.dy.DyLoginResponse;

import java.nio.charset.StandardCharsets;
import java.security.ProviderException;
import java.time.Clock;
import java.util.Map;

/**
 * KMIP specific authentication.
 */
public class KMIPAuth {
    private static final Clock clock = Clock.systemUTC();
    private KMIPPartition partition;

    /**
     * Authentication requirement status. < 0 - the status is unknown. 0 - user/pass not needed. >0 - user and password needed.
     */
    private int authReq = -1;
    /**
     * last seen valid password.
     */
    private String password = null;

    private byte[] jwt = null;
    private long jwtValidityClock = 0;

    /**
     * True when we changed something compared to what KMIPPartition holds.
     */
    private boolean changed = false;

    KMIPAuth(KMIPPartition partition) {
        this.partition = partition;
    }

    /**
     * Initialize operation credentials.
     * @param partition
     * @return created object.
     */
    static KMIPAuth copy(KMIPPartition partition) {
        // The shared state is copied under the partition lock so that the four fields are read
        // consistently; the changed flag starts false.
        KMIPAuth auth = new KMIPAuth(partition);
        synchronized(partition) {
            auth.authReq = partition.auth.authReq;
            auth.password = partition.auth.password;
            auth.jwt = partition.auth.jwt;
            auth.jwtValidityClock = partition.auth.jwtValidityClock;
        }
        return auth;
    }

    /**
     * If state changed save the copy to the partition.
     */
    void save() {
        // Nothing is written back unless a login ran on this copy, so unused copies never
        // overwrite newer partition state.
        if (!changed) {
            return;
        }
        synchronized(partition) {
            partition.auth.authReq = authReq;
            partition.auth.password = password;
            partition.auth.jwt = jwt;
            partition.auth.jwtValidityClock = jwtValidityClock;
        }
    }

    /**
     * Read the validity of the jwt token in seconds.
     * @param jwt token.
     * @return validity time in seconds.
     */
    static int jwtTokenValidity(String jwt) {
        // Only a token with exactly three dot-separated parts is read; any other shape yields 0,
        // which login treats as no usable token.
        String[] t = jwt.split("\\.");
        if (t.length != 3) {
            return 0;
        }
        byte[] t1 = Base64.decodeUrl(t[1]);
        String s = STR.utf8(t1);
        // The middle part must decode to a JSON object holding numeric "iat" and "exp"; if either
        // is absent the subtraction throws.
        Map<String, Object> root = (Map<String, Object>) JSON.convert(s);
        Long iat = (Long) root.get("iat");
        Long exp = (Long) root.get("exp");
        // The token lifetime is taken from the claims minus a 30 second margin, e.g. iat 1000 and
        // exp 4600 give 3570 seconds; a lifetime of 30 seconds or less gives 0 or less, so the
        // token is not kept.
        return (int) (exp - iat - 30); // return validity in seconds leaving 30 seconds for transfer to server etc.
    }

    /**
     * Add authentication to a request.
     * @param req request.
     * @param password parameter password overriding the one from our config if not null.
     */
    private void prepareRequest(RequestMessage req, String password) {
        if (req.header.auth != null) {
            return; // already added
        }
        // A stored token is used only when the caller passes no explicit password; an explicit
        // password always takes the user/password or token path below.
        if (password == null && jwt != null) {
            req.header.auth = new Authentication();
            req.header.auth.credType = KMIP.CredentialType.Attestation;
            // The same credential type and attestation type are set wherever a token is sent, both
            // for the stored token and for one given inside a JSON password.
            req.header.auth.attestationType = KMIP.AttestationType.DyJwtAssertion;
            req.header.auth.attestationAssertion = jwt;
            return;
        }
        // From here on a user/password credential is always attached, with an empty password when
        // nothing is configured.
        req.header.auth = new Authentication();
        req.header.auth.credType = KMIP.CredentialType.UsernameAndPassword;
        req.header.auth.username = "user";
        req.header.auth.password = "";
        if (password == null) {
            if (this.password == null || this.password.isEmpty()) {
                return;
            }
            password = this.password;
        }
        if (password.isEmpty()) {
            return;
        }
        String user = null;
        String token = null;
        String psw = null;
        try {
            // The password may be JSON with "username" and "password", or with "token"; anything
            // that does not parse is sent as a plain password for "user".
            Map<String,Object> json = (Map<String,Object>) JSON.convert(password);
            user = (String) json.get("username");
            psw = (String) json.get("password");
            // A token is looked up only when the username/password pair is incomplete, so a
            // complete pair takes precedence over a token.
            if (user == null || psw == null) {
                token = (String) json.get("token");
            }
        }
        catch (Exception e) {}
        if (token != null) { // inject JWT token
            req.header.auth = new Authentication();
            req.header.auth.credType = KMIP.CredentialType.Attestation;
            req.header.auth.attestationType = KMIP.AttestationType.DyJwtAssertion;
            req.header.auth.attestationAssertion = token.getBytes(StandardCharsets.UTF_8);
        }
        else {
            // If the JSON gave only one of username or password, the missing one falls back to
            // "user" or the raw password text.
            req.header.auth.password = psw == null ? password : psw;
            req.header.auth.username = user == null ? "user" : user;
        }
    }

    /**
     * KMIP server Login.
     * @param session
     * @param password user password as entered (could be json).
     * @param renew token renewal indicator.
     */
    private void login(KMIPSession session, String password, boolean renew) {
        boolean emptyPassword = STR.nullOrEmpty(password);
        if (emptyPassword) {
            password = null;
        }
        Log log = Log.func("KMIPAuth.login").log("renew", renew).log("password", !emptyPassword).end();
        try {
            changed = true;
            // Credentials are cleared before sending, so a failed login leaves no password or
            // token, and save() then writes that cleared state back.
            this.password = null; // forget the old password in case of authentication failure
            jwt = null;
            jwtValidityClock = 0;
            RequestMessage reqMsg = new RequestMessage();
            prepareRequest(reqMsg, password);
            DyLoginRequest req = new DyLoginRequest();
            req.doCreateJwt = true;
            reqMsg.batch.add(req);
            ResponseMessage respMsg = session.transmit(reqMsg);
            // The password is remembered only after transmit returns without throwing.
            this.password = password;
            DyLoginResponse resp = (DyLoginResponse) respMsg.batch.get(0);
            if (resp.jwt != null) {
                int validity = jwtTokenValidity(STR.utf8(resp.jwt));
                if (validity > 0) {
                    long now = clock.millis();
                    jwt = resp.jwt;
                    // The expiry is stored as an absolute UTC millisecond time, e.g. now + 3570 *
                    // 1000.
                    jwtValidityClock = now + validity*1000L;
                }
            }
        }
        catch (Exception e) {
            log.failed(e);
            throw new ProviderException(e);
        }
        finally {
            log.leave();
        }
    }

    /**
     * Null or non-JSON input counts as a regular login; JSON counts as regular only when its
     * username is exactly "user".
     */
    private static boolean isRegularUserForm(String possibleJsonForm) {
        if (possibleJsonForm == null) {
            return true;
        }
        Map<String, Object> json;
        try {
            json = (Map<String,Object>) JSON.convert(possibleJsonForm);
        }
        catch (Exception e) {
            return true;
        }
        String username = (String) json.get("username");
        return username != null && username.equals("user");
    }

    /**
     * Client initiated KMIP login to the server.
     * @param password KMIP if not logged in or different from the last.
     * @throws ProviderException if login failed.
     */
    public void login(String password) {
        boolean regularUserLogin = isRegularUserForm(password);
        // authReq 0 means the server accepted a login without a password, so regular logins are
        // skipped from then on.
        if (regularUserLogin && this.authReq == 0) {
            return; // do not login, the server does not require it and this is not an SSO login.
        }
        KMIPSession session = new KMIPSession(this.partition);
        // When authReq is still unknown, a password-less login is tried first; its failure marks
        // the server as requiring credentials.
        if (regularUserLogin && this.authReq < 0) {
            try {
                login(session, null, false);
                this.authReq = 0;
                return;
            }
            catch (Exception e) {
                this.authReq = 1;
            }
        }
        if (password == null || password.isEmpty()) {
            throw new ProviderException("Empty password");
        }
        // Sending the same password as the last successful login does not log in again.
        if (password.equals(this.password)) {
            return; // already logged in
        }
        login(session, password, false);
    }

    /**
     * Check if a jwt token is valid.
     * @param session
     */
    public void checkJwt(KMIPSession session) {
        // A token is renewed only after its stored expiry has passed; without a token nothing is
        // done.
        if (this.jwt == null || this.jwtValidityClock >= clock.millis()) {
            return;
        }
        login(session,password,true);
    }

    /**
     * Add authentication fields to request header by using credentials saved within this structure.
     * @param req
     */
    public void prepareRequest(RequestMessage req) {
        prepareRequest(req,null);
    }
}
